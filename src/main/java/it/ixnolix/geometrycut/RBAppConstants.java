package it.ixnolix.geometrycut;

public class RBAppConstants {

	// how long (ms) a downloaded campaign list is used before it is fetched again: one day
	public static final long kJsonCacheLimit = 24L * 60 * 60 * 1000;

}

package it.ixnolix.geometrycut.campaignmanagement;

public class NoPicFileCachedException extends Exception {

	/**
	 * Exception to be thrown when a Campaign doesn't have
	 * a related pic file cached
	 */
	private static final long serialVersionUID = 3401038029881874339L;

}

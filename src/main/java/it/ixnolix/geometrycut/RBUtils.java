package it.ixnolix.geometrycut;

import android.util.Log;

public class RBUtils {

	public static final String LOG_TAG = "GeometryCut";

	// callers pass exception messages, which may be null
	public static void debugLog(String message) {
		Log.d(LOG_TAG, String.valueOf(message));
	}

}

/*
 * Hosts the game and drives the cross-promotion AdManager through the activity lifecycle. onCreate
 * builds it, each onResume asks it for an interstitial, and each onPause writes the pause time to
 * the default shared preferences under ON_PAUSE_TIME for it to check. The network and screen
 * queries below read only the system's connectivity and display metrics.
 */
package it.ixnolix.geometrycut;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import it.ixnolix.geometrycut.campaignmanagement.AdManager;

// The game's activity: it owns the cross-promotion AdManager.
public class RBCoronaActivity extends Activity {

	private AdManager adManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built here because onResume, which always follows onCreate, calls into it.
		adManager = new AdManager(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		adManager.showInterstitialIfNeeded();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// AdManager shows no ad right after coming back (from the store, say)
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putLong("ON_PAUSE_TIME", System.currentTimeMillis()).commit();
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// When there is no active network, getActiveNetworkInfo gives null, which counts as
		// unavailable.
		return info != null && info.isConnected();
	}

	public double getScreenInches() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		double x = metrics.widthPixels / (double) metrics.xdpi;
		// Example: 1080 by 1920 pixels at 480 dpi both ways gives 2.25 and 4 inches, so the
		// diagonal is about 4.59 inches.
		double y = metrics.heightPixels / (double) metrics.ydpi;
		return Math.sqrt(x * x + y * y);
	}

	public int getScreenWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	public int getScreenHeight() {
		return getResources().getDisplayMetrics().heightPixels;
	}

}

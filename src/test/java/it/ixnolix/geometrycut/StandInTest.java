package it.ixnolix.geometrycut;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ImageView;

import adserver.StubAdServer;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// Starts the stand-in ad server on a folder and the game's activity against it.
public abstract class StandInTest {

	protected StubAdServer server;

	protected void startServer(File folder) throws Exception {
		server = new StubAdServer(folder);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	protected static ActivityController<RBCoronaActivity> launch() {
		return Robolectric.buildActivity(RBCoronaActivity.class).setup();
	}

	protected static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	protected static File filesDir() {
		return RuntimeEnvironment.getApplication().getFilesDir();
	}

	// the interstitial's picture, the first view of the dialog's content
	protected static ImageView picture(Dialog dialog) {
		return (ImageView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}

	// runs the main looper until the background work has handed on what the condition waits for
	protected static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

}

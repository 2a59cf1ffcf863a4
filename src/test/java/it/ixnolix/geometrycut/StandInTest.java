package it.ixnolix.geometrycut;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ImageView;

import adserver.StubAdServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

// Starts the stand-in ad server on a folder and the game's activity against it.
// Conscrypt is left out so that the JVM's own TLS carries the HTTPS requests.
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class StandInTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected StubAdServer server;

	private final SSLSocketFactory defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

	protected void startServer(File folder) throws Exception {
		server = new StubAdServer(folder);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.getTunnelPort()));
		HttpsURLConnection.setDefaultSSLSocketFactory(server.getTrustingSocketFactory());
	}

	@After
	public void stopServer() throws Exception {
		if (server != null) {
			server.stop();
		}
		for (String property : new String[] { "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort" }) {
			System.clearProperty(property);
		}
		HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
	}

	// a campaign whose pictures are the sample's blocks pictures
	protected static String ad(String id, int status, int repeat) {
		return "{\"campaign_id\":\"" + id + "\",\"protocol\":\"example.games." + id + "\",\"status\":\"" + status
				+ "\",\"repeat\":\"" + repeat + "\",\"icon_url\":\"\",\"store_url\":\"https://play.google.com/store/apps/details?id=example.games."
				+ id + "\",\"image_url_portrait\":\"http://ads.studio.example/blocks_portrait.png\","
				+ "\"image_url_landscape\":\"http://ads.studio.example/blocks_landscape.png\"}";
	}

	// serves a campaign list of these ads, with the sample's blocks pictures
	protected void serve(String... ads) throws Exception {
		File folder = tmp.newFolder();
		for (String name : new String[] { "blocks_portrait.png", "blocks_landscape.png" }) {
			Files.copy(new File("stubs/ads", name).toPath(), new File(folder, name).toPath());
		}
		Files.writeString(new File(folder, "campaigns.json").toPath(), "[" + String.join(",", ads) + "]");
		startServer(folder);
	}

	protected static ActivityController<RBCoronaActivity> launch() {
		return Robolectric.buildActivity(RBCoronaActivity.class).setup();
	}

	// a launch after the first one ever, once the pictures of these campaigns are downloaded
	protected static ActivityController<RBCoronaActivity> playedBefore(String... campaignIds) throws Exception {
		prefs().edit().putBoolean("FIRST_EXECUTION", false).commit();
		ActivityController<RBCoronaActivity> game = launch();
		for (String id : campaignIds) {
			await(() -> new File(filesDir(), id).exists());
		}
		return game;
	}

	// the player leaves and comes back past AdManager's two minutes: the latest dialog then
	protected static Dialog comeBack(ActivityController<RBCoronaActivity> game) {
		game.pause();
		prefs().edit().putLong("ON_PAUSE_TIME", System.currentTimeMillis() - 180000L).commit();
		game.resume();
		idleFor(1500);
		return ShadowDialog.getLatestDialog();
	}

	protected boolean requested(String part) {
		return server.getRequests().stream().anyMatch(uri -> uri.toString().contains(part));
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

	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	// waits for the AsyncTasks queued so far (execute() runs them one after another) and their results
	protected static void awaitQueuedTasks() throws InterruptedException {
		AtomicBoolean done = new AtomicBoolean();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... none) {
				return null;
			}

			@Override
			protected void onPostExecute(Void none) {
				done.set(true);
			}
		}.execute();
		await(done::get);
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

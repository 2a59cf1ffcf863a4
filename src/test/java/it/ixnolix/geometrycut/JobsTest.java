/*
 * Runs the game's activity in Robolectric against the local ad server and checks, one test per
 * job, what the ad manager leaves behind. It looks at the requests made, the pictures written to
 * the files folder under their campaign ids, the cached list and repeat counters in the default
 * shared preferences, and the dialogs shown. The base class's helpers serve the lists, launch or
 * resume the game, and run the main looper until the background work has finished.
 */
package it.ixnolix.geometrycut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

import it.ixnolix.geometrycut.campaignmanagement.Ad;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

// One test for each job of the ad manager, from the game's activity against the stand-in ad server.
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends StandInTest {

	@Test
	public void fetchSendsDeviceDetailsKeepsShowableAdsAndCachesTheList() throws Exception {
		// The package name installed here is the one the "installed" campaign carries, so that
		// campaign counts as already on the device and gets no picture.
		PackageInfo installed = new PackageInfo();
		installed.packageName = "example.games.installed";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
		// The "paused" campaign has status 0 and the others have status 1 or 2.
		serve(ad("paused", 0, 1), ad("installed", 1, 1), ad("first", 1, 1), ad("second", 2, 1));

		launch();
		await(() -> new File(filesDir(), "first").exists() && new File(filesDir(), "second").exists());

		// There must be exactly one list request, made over HTTPS, with the OS, the command and
		// the screen size in its query.
		assertEquals(1, server.getRequests().stream().filter(uri -> uri.getPath().equals("/service/1/")).count());
		assertEquals("https", server.getRequests().get(0).getScheme());
		String query = server.getRequests().get(0).getQuery();
		assertTrue(query.contains("os=AND&") && query.contains("cmd=interstitial&"));
		DisplayMetrics display = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		assertTrue(query.contains("&h=" + display.heightPixels + "&w=" + display.widthPixels + "&"));
		assertFalse(new File(filesDir(), "paused").exists() || new File(filesDir(), "installed").exists());
		// The cache holds the list as it was fetched, skipped campaigns included.
		assertTrue(prefs().getString("CACHED_JSON", "").contains("\"paused\""));
		// The cache date is the fetch time, checked to within a minute.
		assertTrue(System.currentTimeMillis() - prefs().getLong("CACHED_JSON_DATE", 0) < 60000);
	}

	@Test
	public void freshCachedListIsUsedWithoutRequestAndOlderOneIsFetchedAgain() throws Exception {
		serve(ad("served", 1, 1));
		prefs().edit().putString("CACHED_JSON", "[" + ad("cached", 1, 1) + "]")
				.putLong("CACHED_JSON_DATE", System.currentTimeMillis() - 60000).commit();
		long cachedDate = prefs().getLong("CACHED_JSON_DATE", 0);
		launch();
		await(() -> new File(filesDir(), "cached").exists());
		assertFalse(requested("/service/1/"));
		// Using the cache leaves its date alone.
		assertEquals(cachedDate, prefs().getLong("CACHED_JSON_DATE", 0));

		// At one day and one minute old the cache is past the limit, so the next launch fetches
		// the served list instead.
		prefs().edit().putLong("CACHED_JSON_DATE",
				System.currentTimeMillis() - RBAppConstants.kJsonCacheLimit - 60000).commit();
		launch();
		await(() -> new File(filesDir(), "served").exists());
	}

	@Test
	public void listThatIsNotJsonIsNotCached() throws Exception {
		// An unclosed brace makes the JSON parsing fail.
		serve("{");
		launch();
		// Waits for the request task and its onPostExecute to finish before checking.
		awaitQueuedTasks();
		assertFalse(prefs().contains("CACHED_JSON"));
	}

	@Test
	public void picturesAreStoredUnderCampaignIdOnceAndOnlyInsideFilesFolder() throws Exception {
		// The "../escaped" id would name a file beside the files folder, and "stored" already has
		// a file in it.
		serve(ad("../escaped", 1, 1), ad("stored", 1, 1), ad("fresh", 1, 1));
		Files.write(new File(filesDir(), "stored").toPath(), new byte[] { 1 });

		launch();
		await(() -> new File(filesDir(), "fresh").exists());

		// Only "fresh" makes a picture request; the existing file and the escaping id both get
		// none.
		assertEquals(1, server.getRequests().stream().filter(uri -> uri.getPath().endsWith(".png")).count());
		assertTrue(requested("/blocks_portrait.png"));
		// The stored file is the full sample picture, checked by its length.
		assertEquals(new File("stubs/ads/blocks_portrait.png").length(), new File(filesDir(), "fresh").length());
		assertFalse(new File(filesDir().getParentFile(), "escaped").exists());
	}

	@Test
	public void pictureCutOffMidwayIsNotKept() throws Exception {
		prefs().edit().putString("CACHED_JSON", "[" + ad("cut", 1, 1) + "]")
				.putLong("CACHED_JSON_DATE", System.currentTimeMillis()).commit();
		// A proxy on loopback that takes one connection. With http.proxyHost pointed at it, the
		// picture's plain-HTTP URL reaches this socket, and since the list comes from the fresh
		// cache, the picture is the only request.
		try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
			launch();
			try (Socket socket = proxy.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				// Reads up to the empty line that ends the request's head.
				while (!request.readLine().isEmpty()) {
					// the request's head
				}
				// The chunk header promises 0x100, that is 256 bytes, but only 100 follow before
				// the socket closes, so the download ends early.
				socket.getOutputStream().write(
						("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nTransfer-Encoding: chunked\r\n\r\n100\r\n" + "0123456789".repeat(10)).getBytes());
			}
		}
		awaitQueuedTasks();
		assertFalse(new File(filesDir(), "cut").exists());
	}

	@Test
	public void repeatCountersAdvanceMoveOnWhenCappedAndResetWhenAllAre() throws Exception {
		serve(ad("one", 1, 1), ad("two", 1, 1));
		// Both campaigns repeat once, and the first show is counted for "one".
		comeBack(playedBefore("one", "two"));
		assertEquals(1, prefs().getInt("REPEAT_COUNTER_one", 0));

		// A TIMESTAMP of 1 lies far in the past, so the time since the last show no longer holds
		// the next one back. The ON_PAUSE_TIME that comeBack set three minutes back still stands,
		// so a new launch alone shows again.
		prefs().edit().putLong("TIMESTAMP", 1).commit();
		launch();
		idleFor(1500);
		// With "one" at its cap, "two" is shown and counted.
		assertEquals(1, prefs().getInt("REPEAT_COUNTER_two", 0));

		prefs().edit().putLong("TIMESTAMP", 1).commit();
		launch();
		idleFor(1500);
		// With both campaigns capped, the counters are cleared and "one" is shown and counted
		// again.
		assertEquals(1, prefs().getInt("REPEAT_COUNTER_one", 0));
		assertFalse(prefs().contains("REPEAT_COUNTER_two"));
		assertEquals(3, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void dueInterstitialShowsThePictureAndTheCloseButtonAfterTwoSeconds() throws Exception {
		serve(ad("due", 1, 1));
		Dialog dialog = comeBack(playedBefore("due"));

		assertTrue(dialog.isShowing());
		assertNotNull(picture(dialog).getDrawable());
		// Before two seconds have passed, the close button is not yet in the dialog.
		assertNull(dialog.findViewById(R.id.close_button_id));
		idleFor(2000);
		assertNotNull(dialog.findViewById(R.id.close_button_id));
	}

	@Test
	public void closeButtonDismissesTheDialogASecondLaterAndALaterCallShowsAgain() throws Exception {
		serve(ad("closed", 1, 2));
		ActivityController<RBCoronaActivity> game = playedBefore("closed");
		Dialog dialog = comeBack(game);
		idleFor(2000);

		dialog.findViewById(R.id.close_button_id).performClick();
		// The dismissal comes exactly one second after the click: the dialog is still showing at
		// 999 ms and gone at 1000 ms.
		idleFor(999);
		assertTrue(dialog.isShowing());
		idleFor(1);
		assertFalse(dialog.isShowing());

		prefs().edit().putLong("TIMESTAMP", 1).commit();
		dialog = comeBack(game);
		assertTrue(dialog.isShowing());

		// the back key closes it too
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Runs the work the key events posted to the main looper, with no time passing.
		idleFor(0);
		assertFalse(dialog.isShowing());
		// Each further show needs TIMESTAMP pushed back again.
		prefs().edit().putLong("TIMESTAMP", 1).commit();
		assertTrue(comeBack(game).isShowing());
	}

	@Test
	public void tapOnThePictureDismissesTheDialogAndOpensTheStorePage() throws Exception {
		serve(ad("tapped", 1, 1));
		ActivityController<RBCoronaActivity> game = playedBefore("tapped");
		Dialog dialog = comeBack(game);
		idleFor(2000);

		ImageView picture = picture(dialog);
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, make a tap on the picture.
		picture.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		picture.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		idleFor(500);

		assertFalse(dialog.isShowing());
		// The store page opens as a view intent started from the game's activity, with the
		// campaign's store_url as its data.
		Intent store = shadowOf(game.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=example.games.tapped", store.getDataString());
	}

	@Test
	public void sortingPutsHigherStatusFirst() throws Exception {
		List<Ad> ads = new ArrayList<>();
		for (int status : new int[] { 1, 3, 2 }) {
			ads.add(new Ad(new JSONObject(ad("status" + status, status, 1))));
		}
		// Ads compare by status, highest first, whatever order the list had.
		Collections.sort(ads);
		assertEquals("status3 status2 status1", ads.get(0).get_campaignId() + " " + ads.get(1).get_campaignId()
				+ " " + ads.get(2).get_campaignId());
	}

}

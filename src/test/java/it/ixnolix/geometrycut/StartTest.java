package it.ixnolix.geometrycut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends StandInTest {

	@Test
	public void gameLaunchedTwiceFetchesTheListThenShowsAnInterstitial() throws Exception {
		startServer(new File("stubs/ads"));

		// first launch ever: the list and its pictures are fetched, no ad is shown
		launch().pause().stop().destroy();
		await(() -> new File(filesDir(), "blocks").exists() && new File(filesDir(), "racer").exists()
				&& new File(filesDir(), "puzzle").exists());
		assertTrue(server.getRequests().get(0).toString().contains("/service/1/?")
				&& server.getRequests().get(0).getQuery().contains("cmd=interstitial"));

		// the player comes back later
		prefs().edit().putLong("ON_PAUSE_TIME", System.currentTimeMillis() - 180000L).commit();
		launch();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		BitmapDrawable picture = (BitmapDrawable) picture(dialog).getDrawable();
		assertEquals(80, picture.getBitmap().getHeight());
	}

}

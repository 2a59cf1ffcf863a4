package it.ixnolix.geometrycut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// The start: the game launched twice against the stand-in ad server and its sample campaigns.
@RunWith(RobolectricTestRunner.class)
public class StartTest extends StandInTest {

	@Test
	public void gameLaunchedTwiceFetchesTheListThenShowsAnInterstitial() throws Exception {
		startServer(new File("stubs/ads"));

		// first launch ever: the list and its pictures are fetched, no ad is shown
		launch().pause().stop().destroy();
		await(() -> new File(filesDir(), "blocks").exists() && new File(filesDir(), "racer").exists()
				&& new File(filesDir(), "puzzle").exists());
		assertTrue(requested("/service/1/?") && requested("cmd=interstitial"));

		// the player comes back later
		prefs().edit().putLong("ON_PAUSE_TIME", System.currentTimeMillis() - 180000L).commit();
		launch();
		idleFor(1500);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(80, ((BitmapDrawable) picture(dialog).getDrawable()).getBitmap().getHeight());
	}

}

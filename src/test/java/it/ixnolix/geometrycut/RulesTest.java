/*
 * Checks the limits that decide whether the ad manager downloads or shows a campaign. They cover
 * how many campaigns are kept, which picture fits the orientation, when nothing may show, and when
 * a show goes uncounted. Each test serves a list, runs the game's activity, and reads the files,
 * preferences and dialogs that result.
 */
package it.ixnolix.geometrycut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

// The rules that the jobs rest on, from the game's activity against the stand-in ad server.
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends StandInTest {

	@Test
	public void listKeepsAtMostFiveStatusOneAds() throws Exception {
		serve(ad("a1", 1, 1), ad("a2", 1, 1), ad("a3", 1, 1), ad("a4", 1, 1), ad("a5", 1, 1), ad("a6", 1, 1));
		launch();
		await(() -> new File(filesDir(), "a5").exists());
		// Lets any task queued after a5's picture finish, so a missing a6 is not merely late.
		awaitQueuedTasks();
		assertFalse(new File(filesDir(), "a6").exists());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapePictureIsDownloadedInLandscape() throws Exception {
		serve(ad("wide", 1, 1));
		launch();
		await(() -> new File(filesDir(), "wide").exists());
		assertTrue(requested("/blocks_landscape.png") && !requested("/blocks_portrait.png"));
	}

	@Test
	public void nothingShowsOnFirstRunAfterAPauseWhileOnScreenOrSoonAfterTheLast() throws Exception {
		serve(ad("due", 1, 1));
		ActivityController<RBCoronaActivity> game = launch();
		await(() -> new File(filesDir(), "due").exists());
		// The first launch fetches the list and clears FIRST_EXECUTION without showing anything.
		assertFalse(prefs().getBoolean("FIRST_EXECUTION", true));

		// A pause followed at once by a resume leaves ON_PAUSE_TIME recent, so nothing shows.
		game.pause().resume();
		idleFor(1500);
		assertNull(ShadowDialog.getLatestDialog());

		comeBack(game);
		// The first comeBack shows a dialog; while that dialog is still up, the second shows
		// nothing, even though TIMESTAMP would allow it.
		prefs().edit().putLong("TIMESTAMP", 1).commit();
		comeBack(game);
		assertEquals(1, ShadowDialog.getShownDialogs().size());

		idleFor(2000);
		ShadowDialog.getLatestDialog().findViewById(R.id.close_button_id).performClick();
		idleFor(1000);
		// A last show only one minute back is too recent for another.
		prefs().edit().putLong("TIMESTAMP", System.currentTimeMillis() - 60000).commit();
		assertFalse(comeBack(game).isShowing());
	}

	@Test
	public void cappedAdWithPictureShowsUncountedWhenNoOtherHasAPicture() throws Exception {
		// Renaming the picture makes the server answer 404 for "nopicture", so that campaign never
		// gets a file.
		serve(ad("capped", 1, 1), ad("nopicture", 1, 1).replace("blocks_portrait", "missing"));
		prefs().edit().putInt("REPEAT_COUNTER_capped", 1).commit();
		ActivityController<RBCoronaActivity> game = playedBefore("capped");
		awaitQueuedTasks();

		assertTrue(comeBack(game).isShowing());
		// Showing the capped campaign writes neither its counter nor TIMESTAMP.
		assertEquals(1, prefs().getInt("REPEAT_COUNTER_capped", 0));
		assertFalse(prefs().contains("TIMESTAMP"));
	}

	@Test
	public void noAdShowsWithoutACachedPicture() throws Exception {
		serve(ad("nopicture", 1, 1).replace("blocks_portrait", "missing"));
		ActivityController<RBCoronaActivity> game = playedBefore();
		awaitQueuedTasks(); // the list's request
		awaitQueuedTasks(); // its picture's, which fails
		assertNull(comeBack(game));
	}

	@Test
	public void adShownWithoutNetworkIsNotCounted() throws Exception {
		serve(ad("offline", 1, 1));
		ActivityController<RBCoronaActivity> game = playedBefore("offline");
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, isNetworkAvailable returns false.
		shadowOf(connectivity).setActiveNetworkInfo(null);

		assertTrue(comeBack(game).isShowing());
		// The ad is shown, but no repeat counter is written for it.
		assertFalse(prefs().contains("REPEAT_COUNTER_offline"));
	}

}

/*
 * Checks the start path and one rule of the home screen's refresh. The splash hands over to
 * StartingPlace, which shows the index figures from the market feed, and later, with no network,
 * the figures it stored, together with a dialog that a button dismisses. Pausing and resuming the
 * home screen must not add messages to the main looper's queue.
 */
package com.selvario.nepse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedMessageQueue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private String server;

	@Before
	public void startStandIn() {
		// The server's base URL, kept so the test can fetch the same feeds the app reads.
		server = StandIn.start();
	}

	private static String text(StartingPlace home, int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	@Test
	public void splashOpensHomeWhichShowsTheIndexAndOfflineTheCachedOne() throws Exception {
		SplashScreenForShare splash = Robolectric.setupActivity(SplashScreenForShare.class);
		// This much looper time covers the splash's delay before it starts the next screen and
		// finishes itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(StartingPlace.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		final StartingPlace home = Robolectric.buildActivity(StartingPlace.class, next).setup().get();
		StandIn.waitFor(() -> text(home, R.id.tvPointsChange).length() > 0);
		// The test reads the feed itself; data entries 1, 2 and 3 are paired below with the
		// current index, the point change and the percent change.
		JSONArray data = new JSONObject(JSONFeedReader.readJSONFeed(server + "/stock_app/nepse")).getJSONArray("data");
		assertEquals(data.getString(1), text(home, R.id.tvNepseCurrent));
		// startsWith, because the shown text may carry more after the figure.
		assertTrue(text(home, R.id.tvPointsChange).startsWith(data.getString(2)));
		assertTrue(text(home, R.id.tvPercentageChange).startsWith(data.getString(3) + "%"));

		StandIn.offline();
		// Built after going offline, with no waiting, so its figures can only come from what the
		// first screen stored.
		StartingPlace offline = Robolectric.buildActivity(StartingPlace.class).setup().get();
		assertEquals(data.getString(1), text(offline, R.id.tvNepseCurrent));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.btn_dismiss).performClick();
		assertTrue(!dialog.isShowing());
	}

	private static int queued() {
		// Size of the paused main looper's queue, counting delayed messages that are not yet due.
		return ((ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue())).internalGetSize();
	}

	@Test
	public void homeKeepsOnePendingRefreshAcrossResumes() throws Exception {
		ActivityController<StartingPlace> controller = Robolectric.buildActivity(StartingPlace.class).setup();
		StartingPlace home = controller.get();
		StandIn.waitFor(() -> text(home, R.id.tvPointsChange).length() > 0
				&& home.getSharedPreferences("listedCompanies", 0).contains("listedCompanies"));
		// Counted once the first load has settled; two pause and resume rounds must leave it as it
		// was, so a resume adds no second refresh beside the one already queued.
		int pending = queued();
		controller.pause().resume().pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(pending, queued());
	}
}

package com.selvario.nepse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	/**
	 * Base URL from StandIn.start(); every request path in these tests is appended to it.
	 */
	private String server;

	@Before
	public void startStandIn() {
		server = StandIn.start();
	}

	/** The home screen's "Financial News" button, and the screen it opens. */
	private static NewsNepse openNews() {
		// setup() takes the activity through create, start and resume, so its buttons can be used.
		StartingPlace home = Robolectric.buildActivity(StartingPlace.class).setup().get();
		// Calls the button handler directly with no view, then builds NewsNepse from the exact
		// intent home started, extras included.
		home.loadNews(null);
		Intent next = shadowOf(home).getNextStartedActivity();
		return Robolectric.buildActivity(NewsNepse.class, next).setup().get();
	}

	/** The stand-in's news page after currentId (null for the first), posted as Volley posts it. */
	private JSONObject newsPage(String currentId) throws Exception {
		HttpURLConnection post = (HttpURLConnection) new URL(server + "/stock_app/get_news_updates").openConnection();
		post.setRequestMethod("POST");
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			// The first page posts an empty body; later pages send the cursor as a form field,
			// e.g. "current_id=12" for cursor "12".
			out.write((currentId == null ? "" : "current_id=" + currentId).getBytes(StandardCharsets.UTF_8));
		}
		return new JSONObject(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** Waits until the background tasks queued so far have run and their results reached the main thread. */
	private static void afterQueuedTasks() {
		AtomicBoolean done = new AtomicBoolean();
		// SERIAL_EXECUTOR runs tasks one at a time in queue order, so this marker runs only after
		// every task queued before it. It then posts to the main looper, so the flag is set only
		// after results those tasks posted have been handled. Tasks queued by those results are
		// not covered, which is why callers flush twice.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> new Handler(Looper.getMainLooper()).post(() -> done.set(true)));
		StandIn.waitFor(done::get);
	}

	private static String text(View view, int id) {
		// The id must belong to a TextView, or the cast throws.
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void newsLoadsPageAfterPageUntilThereIsNoMoreAndToastsAFailedRequest() throws Exception {
		final NewsNepse news = openNews();
		JSONObject page = newsPage(null);
		int shown = 0;
		while (page.toString().length() > 50) {
			JSONArray items = page.getJSONArray("news");
			// The expected count is cumulative: a first page of 10 items and a second of 10 expect
			// 20 rows.
			final int expected = shown + items.length();
			StandIn.waitFor(() -> news.adapter.getCount() == expected);
			for (int i = 0; i < items.length(); i++) {
				assertEquals(items.getJSONObject(i).getString("title"), news.adapter.getItem(shown + i).getString("title"));
			}
			shown = expected;
			// The app must store the page's last_id as the cursor for its next request.
			assertEquals(page.getString("last_id"), news.last_id);
			news.lvNews.setSelection(shown - 1); // the user scrolls to the last row, which reveals "load more"
			// Idling lets the scroll listener and any posted work run before load more's
			// visibility is checked.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			assertEquals(View.VISIBLE, news.tvLoadMore.getVisibility());
			news.tvLoadMore.performClick();
			page = newsPage(page.getString("last_id"));
		}
		StandIn.waitFor(() -> ShadowToast.showedToast("No more news to load"));
		assertEquals(shown, news.adapter.getCount());
		int last = news.lvNews.getLastVisiblePosition();
		// getChildAt takes an index among the visible children, so the first visible position is
		// subtracted.
		View lastRow = news.lvNews.getChildAt(last - news.lvNews.getFirstVisiblePosition());
		assertEquals(news.adapter.getItem(last).getString("title"), text(lastRow, R.id.tv_news_title));
		assertEquals(news.adapter.getItem(last).getString("detail"), text(lastRow, R.id.tv_news_detail));

		// a cursor the server refuses (400): the request fails and the list stays
		news.last_id = "not-an-id";
		// loadMore is called directly, so the request uses the bad cursor set just above.
		news.loadMore(news.tvLoadMore);
		StandIn.waitFor(() -> ShadowToast.showedToast("Error updating Data"));
		assertEquals(shown, news.adapter.getCount());
	}

	@Test
	public void aTappedItemOpensInThePagerWhichPagesThroughTitlesAndTexts() throws Exception {
		final NewsNepse news = openNews();
		final JSONArray items = newsPage(null).getJSONArray("news");
		StandIn.waitFor(() -> news.adapter.getCount() == items.length());
		// Tapping the third row checks that the pager opens at the tapped position, not at the
		// first.
		int tapped = 2;
		shadowOf(news.lvNews).performItemClick(tapped);
		Intent next = shadowOf(news).getNextStartedActivity();
		assertEquals(DetailNewsActivity.class.getName(), next.getComponent().getClassName());
		DetailNewsActivity detail = Robolectric.buildActivity(DetailNewsActivity.class, next).setup().get();
		assertEquals(tapped, detail.detailNewsPager.getCurrentItem());
		// Visits the next page and then the first, covering paging forwards and back.
		for (int position : new int[] {tapped, tapped + 1, 0}) {
			detail.detailNewsPager.setCurrentItem(position);
			// Idling lets the pager create the fragment for the new position before it is looked
			// up.
			shadowOf(Looper.getMainLooper()).idle();
			View page = ((Fragment) detail.detailNewsPager.findObjectForPosition(position)).getView();
			assertEquals(items.getJSONObject(position).getString("title"), text(page, R.id.tvTitle));
			assertEquals(items.getJSONObject(position).getString("detail"), text(page, R.id.tvDetail));
			assertEquals(items.getJSONObject(position).getString("title"), detail.detailNewsPagerAdapter.getNewsTitle());
		}
	}

	@Test
	public void theSplashSavesEveryAdWithItsLinkAndFetchesTheLiveAdsOnlyForANewVersion() throws Exception {
		// With storage mounted, the splash can save images under nepse_data.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final File folder = new File(Environment.getExternalStorageDirectory(), "nepse_data");
		final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("nepsePrefs", Context.MODE_PRIVATE);
		final JSONObject live = new JSONObject(JSONFeedReader.readJSONFeed(server + "/stock_app/get_ads/live/0"));
		final JSONArray liveImages = live.getJSONArray("images");
		Robolectric.setupActivity(SplashScreenForShare.class);
		// Waits for the last live image's link in preferences, then two flushes let queued tasks
		// and any tasks their results queue finish before files are checked.
		StandIn.waitFor(() -> prefs.contains(liveImages.getJSONObject(liveImages.length() - 1).getString("name") + "Link"));
		afterQueuedTasks();
		afterQueuedTasks();
		assertEquals(live.getInt("version"), prefs.getInt("liveVersion", 0));
		for (int i = 0; i < liveImages.length(); i++) {
			JSONObject image = liveImages.getJSONObject(i);
			assertEquals(image.getString("link"), prefs.getString(image.getString("name") + "Link", null));
			assertTrue(new File(folder, "live/" + image.getString("name")).length() > 0);
		}
		// Each name in AppEssentials.imageNames has its own endpoint. An image named "splash.png"
		// gives the version key "splashVersion" (".png" dropped) and the link key
		// "splash.pngLink".
		for (String kind : AppEssentials.imageNames) {
			JSONObject ad = new JSONObject(JSONFeedReader.readJSONFeed(server + "/stock_app/get_ads/" + kind + "/0"));
			String name = ad.getJSONArray("images").getJSONObject(0).getString("name");
			assertTrue(new File(folder, name).length() > 0);
			assertEquals(ad.getInt("version"), prefs.getInt(name.replace(".png", "") + "Version", 0));
			assertEquals(ad.getJSONArray("images").getJSONObject(0).getString("link"), prefs.getString(name + "Link", null));
		}
		// /proc/self/fd lists this process's open descriptors; their canonical paths are the
		// opened files, none of which may lie under the ad folder.
		for (File fd : new File("/proc/self/fd").listFiles()) { // every saved ad's file is closed again
			assertFalse(fd.getCanonicalPath().startsWith(folder.getCanonicalPath()));
		}

		// the next start: the live ads' version is unchanged, so only the other ads come again
		for (File file : new File(folder, "live").listFiles()) {
			assertTrue(file.delete());
		}
		assertTrue(new File(folder, "splash.png").delete());
		Robolectric.setupActivity(SplashScreenForShare.class);
		afterQueuedTasks();
		afterQueuedTasks();
		// splash.png is fetched again, yet the live folder stays empty because the stored
		// liveVersion already matches.
		assertTrue(new File(folder, "splash.png").exists());
		assertEquals(0, new File(folder, "live").listFiles().length);
	}

	@Test
	public void aFailedFirstRequestShowsLoadMoreWhichAsksAgain() {
		String newsURL = AppEssentials.newsURL;
		AppEssentials.newsURL = server + "/stock_app/get_news_updates/none"; // answered 404
		final NewsNepse news;
		try {
			news = Robolectric.buildActivity(NewsNepse.class).setup().get();
			StandIn.waitFor(() -> ShadowToast.showedToast("Error updating Data"));
		} finally {
			AppEssentials.newsURL = newsURL;
		}
		assertEquals(View.VISIBLE, news.tvLoadMore.getVisibility());
		// The click happens after the URL is restored, so the retry reaches the real endpoint and
		// fills the list.
		news.tvLoadMore.performClick();
		StandIn.waitFor(() -> news.adapter.getCount() > 0);
	}

	@Test
	public void aBodyOfFiftyCharactersOrFewerMeansNoMoreNews() throws Exception {
		final NewsNepse news = openNews();
		StandIn.waitFor(() -> news.adapter.getCount() > 0);
		final int shown = news.adapter.getCount();
		// A one-element array lets the network lambda read a body the test changes later.
		final String[] body = new String[1];
		// This queue has no cache and a network that answers every request with body[0]. It
		// replaces the activity's queue, so loadMore gets canned responses.
		news.queue = new RequestQueue(new NoCache(), request -> new NetworkResponse(body[0].getBytes(StandardCharsets.UTF_8)));
		news.queue.start();
		try {
			body[0] = "{\"last_id\":\"7\",\"news\":[{\"title\":\"\",\"detail\":\"D\"}]}";
			// Exactly 50 characters sits on the cut-off: no row is added and the cursor "7" is not
			// adopted.
			assertEquals(50, body[0].length());
			news.loadMore(news.tvLoadMore);
			StandIn.waitFor(() -> ShadowToast.showedToast("No more news to load"));
			assertEquals(shown, news.adapter.getCount());
			assertFalse("7".equals(news.last_id));

			// The title "T" makes this body 51 characters, so the page is accepted and its cursor
			// stored.
			body[0] = "{\"last_id\":\"7\",\"news\":[{\"title\":\"T\",\"detail\":\"D\"}]}";
			news.loadMore(news.tvLoadMore);
			StandIn.waitFor(() -> news.adapter.getCount() == shown + 1);
			assertEquals("T", news.adapter.getItem(shown).getString("title"));
			assertEquals("7", news.last_id);
		} finally {
			// Stopping ends the queue's dispatcher threads started above.
			news.queue.stop();
		}
	}
}

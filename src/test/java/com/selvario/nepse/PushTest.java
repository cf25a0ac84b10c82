/*
 * Drives the app's push handling under Robolectric against the StandIn server: registration from
 * the home screen, the receiver turning a push into a notification, where a tap on it leads, and
 * when GCMHelper still counts a stored registration. Each test starts the server first and reads
 * back the registration preferences the app keeps under StartingPlace's simple class name. The
 * push helper clears the notification manager, sends a broadcast shaped like the push service's,
 * idles the main looper so the receiver runs, and returns what was posted, so each case sees only
 * its own notifications.
 */
package com.selvario.nepse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * Action of an incoming push broadcast; push() pairs it with the app's package name as
	 * category.
	 */
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private Application app;
	private SharedPreferences registration;

	@Before
	public void startStandIn() {
		// StandIn.start() starts the server only on its first call and sets the server properties,
		// so calling it before every test costs nothing more.
		StandIn.start();
		app = RuntimeEnvironment.getApplication();
		// This file holds the registration id, appVersion, onServerExpirationTimeMs, project and
		// the check flag that the tests read back.
		registration = app.getSharedPreferences(StartingPlace.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	/** A push broadcast as the push service sends it; answers the notifications it left. */
	private List<Notification> push(String type, String tag, String message, String link) {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cleared first so the returned list holds only this broadcast's notifications, which lets
		// callers take get(0) for the one they sent.
		notifications.cancelAll();
		Intent push = new Intent(RECEIVE).addCategory(app.getPackageName())
				.putExtra("message", message).putExtra("tag", tag).putExtra("link", link);
		// A null type sends no message_type at all, the ordinary message; send_error and
		// deleted_messages are passed here to check that they post nothing.
		if (type != null) {
			push.putExtra("message_type", type);
		}
		app.sendBroadcast(push);
		// sendBroadcast only queues delivery on the main looper; idling it runs the receiver
		// before the notifications are read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(notifications).getAllNotifications();
	}

	/** The screen a notification's tap opens. */
	private static Intent opens(Notification notification) {
		// The content intent is a PendingIntent; its shadow keeps the Intent it was made from,
		// whose component names the screen to open.
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	@Test
	public void theHomeScreenRegistersForPushMessagesWithTheServer() throws Exception {
		// Taken before the screen is built, so the registration time recovered below can be
		// bracketed between this and the moment after registration.
		long before = System.currentTimeMillis();
		Robolectric.buildActivity(StartingPlace.class).setup();
		// Registration runs in the background; the check flag stored as the string "true" marks it
		// finished.
		StandIn.waitFor(() -> "true".equals(registration.getString(GCMHelper.PROPERTY_REG_CHECK, null)));
		String id = registration.getString(GCMHelper.PROPERTY_REG_ID, "");
		// The stored id must be the one kept in the gcm_stand_in preferences.
		assertEquals(app.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE).getString("registration_id", null), id);
		assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode, registration.getInt("appVersion", -1));
		// The stored expiry is registration time plus REGISTRATION_EXPIRY_TIME_MS, so subtracting
		// the constant gives the registration time t, which must lie in [before, now].
		long expiry = registration.getLong("onServerExpirationTimeMs", 0) - GCMHelper.REGISTRATION_EXPIRY_TIME_MS;
		assertTrue(before <= expiry && expiry <= System.currentTimeMillis());
	}

	@Test
	public void aPushMessageBecomesANotificationThatOpensTheScreenOfItsTag() throws Exception {
		// Saved credentials with save set to true; every push but logout must leave save true, and
		// logout must clear it.
		SharedPreferences login = app.getSharedPreferences("unPwd", Context.MODE_PRIVATE);
		login.edit().putString("userName", "a@b.c").putString("pwd", "secret").putBoolean("save", true).commit();
		// Each tag paired with the class of the screen its notification must open.
		String[][] cases = {
			{"promo", WebViewPromos.class.getName()},
			{"market", NepseStartingPlace.class.getName()},
			{"news", NewsNepse.class.getName()},
			{"logout", LoginActivity.class.getName()},
		};
		for (String[] c : cases) {
			List<Notification> shown = push(null, c[0], "about " + c[0], "https://example.com/" + c[0]);
			assertEquals(c[0], 1, shown.size());
			assertEquals("Nepse App", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
			assertEquals("about " + c[0], shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			assertEquals(c[0], c[1], opens(shown.get(0)).getComponent().getClassName());
			// Only the promo intent carries the link, under linkToSite; the others leave that
			// extra unset.
			assertEquals(c[0].equals("promo") ? "https://example.com/promo" : null, opens(shown.get(0)).getStringExtra("linkToSite"));
			// Checked after each case, so the order matters: logout comes last, and every earlier
			// tag must leave the saved flag alone.
			assertEquals(!c[0].equals("logout"), login.getBoolean("save", false));
		}
		// after a logout the login screen opens with nothing filled in and logs in by itself no more
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, opens(push(null, "logout", "bye", null).get(0))).setup().get();
		// The email field is empty because the logout cleared the stored credentials.
		assertEquals("", ((TextView) screen.findViewById(R.id.login_email)).getText().toString());
		assertNull(shadowOf(screen).getNextStartedActivity());
		// Pushes whose message_type is send_error or deleted_messages post no notification, even
		// with a known tag and a message.
		assertTrue(push("send_error", "market", "lost", null).isEmpty());
		assertTrue(push("deleted_messages", "market", "gone", null).isEmpty());
	}

	@Test
	public void aPromoOpensItsWebLinkAndClosesOnAnyOtherLink() throws Exception {
		// A link that no feed serves, so loading it shows the page took the link from the push.
		String link = "https://example.com/promo/live-1";
		Intent tap = opens(push(null, "promo", "a promo", link).get(0));
		WebViewPromos page = Robolectric.buildActivity(WebViewPromos.class, tap).setup().get();
		// The WebView is found through webViewOf; its last loaded URL is the pushed link,
		// unchanged.
		assertEquals(link, shadowOf(webViewOf(page)).getLastLoadedUrl());
		// a later promo's notification opens its own link
		assertEquals(link + "-later", opens(push(null, "promo", "a later promo", link + "-later").get(0)).getStringExtra("linkToSite"));

		// By index: the first two, an upper-case scheme and a link padded with spaces, load as
		// given; from index 2 on (null, a javascript link, a file path and a link without a
		// scheme) the screen finishes and loads nothing.
		String[] links = {"HTTP://example.com/a", " https://example.com/b ", null, "javascript:alert(1)", "file:///sdcard/x.png", "example.com"};
		for (int i = 0; i < links.length; i++) {
			page = Robolectric.buildActivity(WebViewPromos.class, new Intent(app, WebViewPromos.class).putExtra("linkToSite", links[i])).setup().get();
			// i > 1 splits the cases: indexes 0 and 1 keep the screen open, and every later one
			// closes it.
			assertEquals(links[i], i > 1, page.isFinishing());
			assertEquals(links[i], i > 1 ? null : links[i], shadowOf(webViewOf(page)).getLastLoadedUrl());
		}
	}

	/**
	 * Expects the WebView as the first child of the content view; any other view there makes the
	 * cast throw.
	 */
	private static WebView webViewOf(WebViewPromos page) {
		return (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void aStoredRegistrationCountsOnlyForThisAppVersionAndBeforeItsExpiry() throws Exception {
		// A fresh helper for sender "sender"; nothing is stored yet, so getRegistrationId answers
		// an empty string.
		GCMHelper helper = new GCMHelper(app, "sender");
		assertEquals("", helper.getRegistrationId(app));
		helper.registerBackground();
		// registerBackground works off the main thread, and the check flag marks the end of that
		// work.
		StandIn.waitFor(() -> "true".equals(registration.getString(GCMHelper.PROPERTY_REG_CHECK, null)));
		String id = registration.getString(GCMHelper.PROPERTY_REG_ID, "");
		assertTrue(id.length() > 0);
		// The sender given to the constructor is stored under project.
		assertEquals("sender", registration.getString("project", null));
		assertEquals(id, helper.getRegistrationId(app));

		int version = registration.getInt("appVersion", -1);
		// Raising the stored appVersion by one makes the id stale, because the id only counts for
		// the version it was stored with.
		registration.edit().putInt("appVersion", version + 1).commit();
		assertEquals("", helper.getRegistrationId(app));
		// The version is restored, but the expiry lies one millisecond in the past, so the id is
		// still refused: both checks must pass.
		registration.edit().putInt("appVersion", version).putLong("onServerExpirationTimeMs", System.currentTimeMillis() - 1).commit();
		assertEquals("", helper.getRegistrationId(app));
		// A version that matches and an expiry a minute ahead bring the same id back, so the
		// refused lookups left it stored.
		registration.edit().putLong("onServerExpirationTimeMs", System.currentTimeMillis() + 60000).commit();
		assertEquals(id, helper.getRegistrationId(app));
	}

	@Test
	public void aPushWithAnUnknownTagOrNoneIsShownAndATapOpensNothing() throws Exception {
		// An unknown tag and a missing tag both still post a notification, but with no content
		// intent, so a tap opens nothing.
		for (String tag : new String[] {"weather", null}) {
			List<Notification> shown = push(null, tag, "about " + tag, null);
			assertEquals(tag, 1, shown.size());
			assertNull(tag, shown.get(0).contentIntent);
		}
	}

	@Test
	public void theTagChoosesTheScreenWhateverItsCaseAndAnUnknownTagNone() throws Exception {
		// Calls takeNecessaryAction directly, with the receiver's ctx and tag fields set by hand
		// instead of delivering a broadcast.
		GcmBroadcastReceiver receiver = new GcmBroadcastReceiver();
		receiver.ctx = app;
		// The screen is chosen from the receiver's tag field, not from anything in this message.
		NotificationObject message = new NotificationObject("ignored", "a message", "https://example.com/x");
		// The tag is matched regardless of case, so "Promo" still chooses WebViewPromos.
		receiver.tag = "Promo";
		assertEquals(WebViewPromos.class.getName(), receiver.takeNecessaryAction(message).getComponent().getClassName());
		assertEquals("https://example.com/x", receiver.takeNecessaryAction(message).getStringExtra("linkToSite"));
		receiver.tag = "NEWS";
		// The intent for a news tag carries update=true.
		assertTrue(receiver.takeNecessaryAction(message).getBooleanExtra("update", false));
		receiver.tag = "weather";
		// An unknown tag yields null, in line with the previous test, where such a push has no
		// content intent.
		assertNull(receiver.takeNecessaryAction(message));
	}
}

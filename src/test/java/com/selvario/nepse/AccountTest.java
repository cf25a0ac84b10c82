/*
 * Drives the account screens by clicking buttons found by their labels and typing into their
 * fields, then compares what the screens show or start with what the account server answers for
 * the same requests. Each test takes a base address from StandIn.start, which post uses to call
 * the server's endpoints directly. StandIn.waitFor is handed the condition that marks a background
 * request as finished. Navigation is checked by reading the next started intent from an activity's
 * shadow and building the target screen from it with open.
 */
package com.selvario.nepse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Keeps addresses from newEmail distinct within one run, even when two calls read the same
	 * nanoTime.
	 */
	private static final AtomicInteger SEQ = new AtomicInteger();
	/**
	 * Seven characters, so it passes the length rules of registration and change password that the
	 * five-character "short" fails.
	 */
	private static final String PASSWORD = "secret1";

	private String server;

	@Before
	public void startStandIn() {
		server = StandIn.start();
	}

	/** A fresh address: the stand-in keeps accounts while the JVM runs. */
	private static String newEmail() {
		return "acc" + System.nanoTime() + "x" + SEQ.incrementAndGet() + "@example.com";
	}

	/** Posts to the stand-in as the account server and answers {"code", "body"}. */
	private JSONObject post(String path, JSONObject body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		int code = c.getResponseCode();
		// HttpURLConnection throws from getInputStream on codes of 400 and above, so the server's
		// error text is read from the error stream instead.
		InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		// getErrorStream answers null when there is no error body; the body is then the empty
		// string.
		if (in != null) {
			in.transferTo(text);
		}
		// Keeping the code beside the text lets tests compare 200 against 401 without parsing, and
		// parse the body only when they need it.
		return new JSONObject().put("code", code).put("body", text.toString("UTF-8"));
	}

	private JSONObject login(String email, String password) throws Exception {
		return post("/stock_app/user_login/", new JSONObject().put("email", email).put("password", password));
	}

	/**
	 * Depth-first search from root for the first Button whose text equals label exactly; null when
	 * none does.
	 */
	private static View button(View root, String label) {
		if (root instanceof Button && ((Button) root).getText().toString().equals(label)) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = button(((ViewGroup) root).getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Clicks the screen's button with that label and answers the activity it starts, if any. */
	private static Intent click(Activity screen, String label) {
		// An absent label makes button answer null, so the test fails here with a
		// NullPointerException.
		button(screen.getWindow().getDecorView(), label).performClick();
		// getNextStartedActivity removes the intent from the shadow's queue, so each started
		// screen is read once; null means the click started nothing.
		return shadowOf(screen).getNextStartedActivity();
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		// A wrong target class fails here, before the activity is built from the intent.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup takes the activity through create, start, postCreate, resume and visible, so its
		// views and listeners are ready to click.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The login screen as the home screen's Login button opens it. */
	private static LoginActivity openLogin() {
		// A fresh home screen, so its queue of started intents holds only this click's intent.
		StartingPlace home = Robolectric.buildActivity(StartingPlace.class).setup().get();
		return open(LoginActivity.class, click(home, "Login"));
	}

	private static void fillRegistration(RegisterActivity form, String email, String phone, String password, String again) {
		type(form, R.id.register_firstname, "Sita");
		type(form, R.id.register_lastname, "Sharma");
		type(form, R.id.register_email, email);
		type(form, R.id.register_phone, phone);
		type(form, R.id.register_password, password);
		type(form, R.id.register_re_password, again);
	}

	/** Registers through the login screen's Register button; answers the form once the server has answered. */
	private static RegisterActivity register(String email) {
		RegisterActivity form = open(RegisterActivity.class, click(openLogin(), "Register"));
		fillRegistration(form, email, "9841234567", PASSWORD, PASSWORD);
		// Cleared so that showedToast in callers sees only the toasts of this registration.
		ShadowToast.reset();
		click(form, "Register");
		// the waiting dialog closes as the answer is shown (the push registration's own toast may come too)
		StandIn.waitFor(() -> !form.dialog.isShowing());
		return form;
	}

	/** The dialog a successful registration shows, if it is showing. */
	private static Dialog registered() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the success dialog holds the okay button, which tells it apart from the waiting
		// dialog; a dismissed one counts as absent.
		return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btn_okay_to_register) != null ? dialog : null;
	}

	/** Logs in through the login screen and answers the intent that opens the portfolio. */
	private static Intent logIn(String email, String password, boolean remember) {
		LoginActivity login = openLogin();
		type(login, R.id.login_email, email);
		type(login, R.id.login_password, password);
		((CheckBox) login.findViewById(R.id.chkBoxRememberMe)).setChecked(remember);
		click(login, "Login");
		// peekNextStartedActivity leaves the intent queued for the next line. Waiting on the
		// failure view as well lets a refused login end the wait, and null is then answered.
		StandIn.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || shown(login, R.id.login_unsuccessful_view));
		return shadowOf(login).getNextStartedActivity();
	}

	@Test
	public void registerPostsTheFormAndItsDialogOpensTheLoginATakenEmailIsRefused() throws Exception {
		String email = newEmail();
		RegisterActivity form = register(email);
		Dialog done = registered();
		assertNotNull(done);
		// The server's login answer holds the stored account, showing that the form's names and
		// phone were posted.
		JSONObject account = new JSONObject(login(email, PASSWORD).getString("body"));
		assertEquals("Sita Sharma", account.getString("name"));
		assertEquals("9841234567", account.getString("phone"));
		// The okay button closes the dialog, and the form starts the login screen.
		done.findViewById(R.id.btn_okay_to_register).performClick();
		assertFalse(done.isShowing());
		assertEquals(LoginActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());

		// The same address again: the server refuses it, the app toasts its message, and neither
		// the success dialog nor any navigation follows.
		RegisterActivity again = register(email);
		assertTrue(ShadowToast.showedToast("User Already Exists"));
		assertNull(registered());
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void registrationChecksWarnAndOnlyAFormPassingThemAllIsSent() throws Exception {
		RegisterActivity form = open(RegisterActivity.class, click(openLogin(), "Register"));
		// Nothing typed, so each field shows its warning.
		click(form, "Register");
		assertTrue(shown(form, R.id.register_first_name_warning));
		assertTrue(shown(form, R.id.register_last_name_warning));
		assertEquals("Email cannot be empty.", text(form, R.id.register_email_warning));
		assertTrue(shown(form, R.id.register_email_warning));
		assertEquals("Not a valid phone number", text(form, R.id.wrong_number_warning));
		assertTrue(shown(form, R.id.wrong_number_warning));
		assertEquals("Password should exceed at least 6 characters", text(form, R.id.register_password_warning));
		// Not even the waiting dialog appeared, so no request was sent.
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		// leaving the email copies it into the username; leaving the re-entry compares the passwords
		EditText email = (EditText) form.findViewById(R.id.register_email);
		email.setText("sita@example.com");
		email.requestFocus();
		form.findViewById(R.id.register_re_password).requestFocus();
		assertEquals("sita@example.com", text(form, R.id.register_username));
		type(form, R.id.register_password, "secret1");
		type(form, R.id.register_re_password, "secret2");
		form.findViewById(R.id.register_phone).requestFocus();
		assertEquals("passwords don't match", ShadowToast.getTextOfLatestToast());

		fillRegistration(form, "not-an-email", "1", "secret1", "secret2");
		// A first name of a single space still counts as missing, while the last name, now filled,
		// hides its earlier warning.
		type(form, R.id.register_firstname, " ");
		click(form, "Register");
		assertTrue(shown(form, R.id.register_first_name_warning));
		assertFalse(shown(form, R.id.register_last_name_warning));
		assertEquals("This is not a valid email address", text(form, R.id.register_email_warning));
		assertTrue(shown(form, R.id.register_password_warning));
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		// Each of these numbers is refused, while 012345678 further down is accepted; the warning
		// is hidden before each click, so only that click can show it again.
		for (String phone : new String[] {"1841234567", "98412345", "123456789"}) {
			fillRegistration(form, newEmail(), phone, PASSWORD, PASSWORD);
			form.findViewById(R.id.wrong_number_warning).setVisibility(View.GONE);
			click(form, "Register");
			assertTrue(phone, shown(form, R.id.wrong_number_warning));
			assertTrue(phone, ShadowDialog.getShownDialogs().isEmpty());
		}
		fillRegistration(form, newEmail(), "9841234567", "short", "short");
		((TextView) form.findViewById(R.id.register_password_warning)).setText("");
		click(form, "Register");
		assertTrue(shown(form, R.id.register_password_warning));
		assertEquals("Password should exceed at least 6 characters", text(form, R.id.register_password_warning));
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		// any one failed check stops the post: passwords that differ, an empty email
		String mismatched = newEmail();
		fillRegistration(form, mismatched, "9841234567", "barpass1", "barpass2");
		// Hidden first, so the password mismatch alone must bring the warning back.
		form.findViewById(R.id.register_password_warning).setVisibility(View.GONE);
		click(form, "Register");
		assertTrue(shown(form, R.id.register_password_warning));
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		fillRegistration(form, "", "9841234567", PASSWORD, PASSWORD);
		click(form, "Register");
		assertEquals("Email cannot be empty.", text(form, R.id.register_email_warning));
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		String good = newEmail();
		// A nine-digit number starting with 0, accepted unlike 123456789 above.
		fillRegistration(form, good, "012345678", PASSWORD, PASSWORD);
		click(form, "Register");
		StandIn.waitFor(() -> registered() != null);
		assertEquals(200, login(good, PASSWORD).getInt("code"));
		// The 401 for the mismatched address confirms that form never reached the server, while
		// the good one did.
		assertEquals(401, login(mismatched, "barpass1").getInt("code"));
	}

	@Test
	public void registerHomeButtonOpensTheSideMenu() {
		RegisterActivity form = open(RegisterActivity.class, click(openLogin(), "Register"));
		// The handler answers true for the home item, which also opens the side menu checked
		// below.
		assertTrue(form.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(android.R.id.home))));
		assertTrue(((com.agimind.widget.SlideHolder) form.findViewById(R.id.slideHolder)).isOpened());
	}

	@Test
	public void loginOpensThePortfolioRemembersTheAccountAndLinksToItsScreens() throws Exception {
		LoginActivity links = openLogin();
		// Each link button on the login screen starts its own screen; click consumes each intent
		// in turn.
		assertEquals(HowToSubscribe.class.getName(), click(links, "How to subscribe").getComponent().getClassName());
		assertEquals(RegisterActivity.class.getName(), click(links, "Register").getComponent().getClassName());
		assertEquals(ForgotPassword.class.getName(), click(links, "Forgot password").getComponent().getClassName());

		String email = newEmail();
		register(email);
		// Remember is ticked, and the second visit below relies on it.
		Intent portfolio = logIn(email, PASSWORD, true);
		JSONObject account = new JSONObject(login(email, PASSWORD).getString("body"));
		// The portfolio intent carries the account fields exactly as the server stores them, plus
		// the typed password.
		JSONObject details = new JSONObject(portfolio.getStringExtra("details"));
		for (String key : new String[] {"name", "email", "phone", "registration_date"}) {
			assertEquals(account.getString(key), details.getString(key));
		}
		assertEquals(PASSWORD, portfolio.getStringExtra("password"));
		// Builds the portfolio from the intent, checking that it targets PortFolio and that the
		// screen sets up.
		open(PortFolio.class, portfolio);

		// the next visit logs in by itself
		LoginActivity next = openLogin();
		// A fresh login screen comes with the remembered address filled in.
		assertEquals(email, text(next, R.id.login_email));
		StandIn.waitFor(() -> shadowOf(next).peekNextStartedActivity() != null);
		// The automatic login hands the portfolio the same account the server returns.
		assertEquals(account.toString(), new JSONObject(shadowOf(next).getNextStartedActivity().getStringExtra("details")).toString());
	}

	@Test
	public void aFailedLoginShowsTheServersMessageIsNotRememberedAndOfflineNothingIsSent() throws Exception {
		String email = newEmail();
		register(email);
		LoginActivity login = openLogin();
		type(login, R.id.login_email, email);
		type(login, R.id.login_password, "wrong-password");
		click(login, "Login");
		StandIn.waitFor(() -> shown(login, R.id.login_unsuccessful_view));
		JSONObject answer = login(email, "wrong-password");
		// Any code but 200 counts; the screen must show the body verbatim.
		assertTrue(answer.getInt("code") != 200);
		assertEquals(answer.getString("body"), text(login, R.id.login_unsuccessful_view));
		assertNull(shadowOf(login).getNextStartedActivity());

		// not remembered: the next visit starts empty; offline nothing is sent
		StandIn.offline();
		LoginActivity offline = openLogin();
		// The failed login left no stored address behind.
		assertEquals("", text(offline, R.id.login_email));
		type(offline, R.id.login_email, email);
		type(offline, R.id.login_password, PASSWORD);
		click(offline, "Login");
		assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(offline).getNextStartedActivity());
	}

	@Test
	public void forgotPasswordChecksTheEmailAndShowsTheServersMessage() throws Exception {
		String email = newEmail();
		register(email);
		ForgotPassword forgot = open(ForgotPassword.class, click(openLogin(), "Forgot password"));
		// Counted now, so the check below shows that neither invalid address opened a dialog.
		int dialogs = ShadowDialog.getShownDialogs().size();
		EditText field = (EditText) forgot.findViewById(R.id.et_forgot_email);
		// the user taps the field (Robolectric's getCurrentFocus answers only what the test sets)
		shadowOf(forgot).setCurrentFocus(field);
		click(forgot, "Reset password");
		assertEquals("Please enter your email address", ShadowToast.getTextOfLatestToast());
		field.setText("not-an-email");
		click(forgot, "Reset password");
		assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

		// One registered address and one unknown address. Each time the toast must match the msg
		// the server answers for that address, and the field is emptied.
		for (String address : new String[] {email, newEmail()}) {
			// Cleared so showedToast sees only this round's toasts.
			ShadowToast.reset();
			field.setText(address);
			click(forgot, "Reset password");
			StandIn.waitFor(() -> !forgot.dialog.isShowing());
			JSONObject answer = new JSONObject(post("/stock_app/reset_password", new JSONObject().put("email", address)).getString("body"));
			assertTrue(ShadowToast.showedToast(answer.getString("msg")));
			assertEquals("", field.getText().toString());
		}
	}

	@Test
	public void howToSubscribeShowsOneSectionAtATimeAndItsButtons() {
		HowToSubscribe how = open(HowToSubscribe.class, click(openLogin(), "How to subscribe"));
		int[] sections = {R.id.ll_bank_deposit, R.id.ll_pay_through_esewa, R.id.ll_home_delivery};
		String[] labels = {"Bank deposit", "eSewa", "Home delivery"};
		// All three sections start hidden.
		for (int id : sections) {
			assertFalse(shown(how, id));
		}
		for (int i = 0; i < labels.length; i++) {
			click(how, labels[i]);
			for (int j = 0; j < sections.length; j++) {
				// Only section i, the one just clicked, is visible; the label names the failing
				// case.
				assertEquals(labels[i], i == j, shown(how, sections[j]));
			}
		}
		Intent site = click(how, "Website");
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		// Both http and https start with "http".
		assertTrue(site.getData().getScheme().startsWith("http"));
		click(how, "OK");
		// OK closes the screen.
		assertTrue(how.isFinishing());
	}

	private static Intent menu(PortFolio screen, int id) {
		// Calls the screen's menu handler directly with an item carrying only an id.
		screen.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(id)));
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void myAccountShowsTheAccountAndChangePasswordChecksItsFieldsThenChangesIt() throws Exception {
		String email = newEmail();
		register(email);
		// Remember is left unticked, so no stored account affects later screens.
		PortFolio portfolio = open(PortFolio.class, logIn(email, PASSWORD, false));
		JSONObject account = new JSONObject(login(email, PASSWORD).getString("body"));

		MyAccount mine = open(MyAccount.class, menu(portfolio, R.id.mYAccount));
		assertEquals(account.getString("name"), text(mine, R.id.tv_name_of_user));
		assertEquals(account.getString("email"), text(mine, R.id.tv_email_of_user));
		assertEquals(account.getString("phone"), text(mine, R.id.tv_phone_number_of_user));
		// Only the part of the stored timestamp before its first T is shown.
		assertEquals(account.getString("registration_date").split("T")[0], text(mine, R.id.tv_registration_date_of_user));
		// A new account has no subscription, so both dates are empty.
		assertEquals("", text(mine, R.id.tv_subscription_date_of_user));
		assertEquals("", text(mine, R.id.tv_expiry_date_of_user));

		ChangePassword change = open(ChangePassword.class, menu(portfolio, R.id.changePassword));
		// Each row holds the old password, the new password, its repeat and the warning expected.
		String[][] wrong = {{"", "changed1", "changed1", "All fields must be filled"},
				{PASSWORD, "changed1", "changed2", "Passwords don't match"},
				{PASSWORD, "short", "short", "Passwords must be at least 6 characters"},
				{"not-the-password", "changed1", "changed1", "Incorrect old password"}};
		for (String[] form : wrong) {
			type(change, R.id.oldPassword, form[0]);
			type(change, R.id.new_password_1, form[1]);
			type(change, R.id.new_password_2, form[2]);
			// Hidden before each click, so the wait ends only once this attempt shows its warning.
			change.findViewById(R.id.tvWarningPlaces).setVisibility(View.GONE);
			click(change, "Change");
			StandIn.waitFor(() -> shown(change, R.id.tvWarningPlaces));
			assertEquals(form[3], text(change, R.id.tvWarningPlaces));
		}
		// None of the refused attempts changed the password.
		assertEquals(200, login(email, PASSWORD).getInt("code"));
		type(change, R.id.oldPassword, PASSWORD);
		type(change, R.id.new_password_1, "changed1");
		type(change, R.id.new_password_2, "changed1");
		click(change, "Change");
		// Success toasts, closes the screen and starts the home screen.
		StandIn.waitFor(() -> change.isFinishing());
		assertEquals("Password changed sucessfully", ShadowToast.getTextOfLatestToast());
		assertEquals(StartingPlace.class.getName(), shadowOf(change).getNextStartedActivity().getComponent().getClassName());
		assertEquals(200, login(email, "changed1").getInt("code"));
		// The old password no longer logs in.
		assertTrue(login(email, PASSWORD).getInt("code") != 200);
	}
}

/*
 * Drives the app's screens under Robolectric and checks what they show and start against the JSON
 * feeds found under the address that StandIn.start() returns. Most tests build the home activity,
 * call one of its click handlers, and pass the intent it started to follow(), so each screen is
 * set up with the same extras the app gives it. Expected rows are read from the same feeds the app
 * reads, so the assertions hold for whatever data is served. Calculator expectations come from
 * CalculatorAxioms or from fee arithmetic traced in place. Side-menu checks rely on ENTRIES and
 * TARGETS staying index-aligned.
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
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.agimind.widget.SlideHolder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MarketToolsTest {

	/** The side menu's entries in order, and the screen each one opens (side_menu.xml). */
	private static final int[] ENTRIES = {R.id.ll_live_trading, R.id.ll_top_players, R.id.ll_market_summary_slide,
			R.id.ll_status_and_indices, R.id.ll_gold_silver_fuel, R.id.ll_exchange_rates, R.id.ll_my_portfolio,
			R.id.ll_listed_companies, R.id.ll_news, R.id.ll_calculator, R.id.ll_brokers, R.id.ll_contact_us};
	/**
	 * TARGETS[i] is the screen that ENTRIES[i] opens, so checkEntries pairs them by index; an
	 * entry added to one array needs its match at the same place in the other.
	 */
	private static final Class<?>[] TARGETS = {NepseStartingPlace.class, TurnOvers.class, MarketInformation.class,
			StatusAndIndices.class, GoldSilverFuel.class, ExchangeRates.class, LoginActivity.class,
			ListedCompanies.class, NewsNepse.class, ShareCalculator.class, BrokersList.class, ContactUs.class};

	/**
	 * Base address for feed reads, set anew before every test; feed paths such as
	 * "/stock_app/brokers/" are appended to it.
	 */
	private String server;

	@Before
	public void startStandIn() {
		// Started before each test, so every test reads its expected data from a base returned for
		// that run.
		server = StandIn.start();
	}

	private static StartingPlace home() {
		// setup() takes the activity through create, start and resume, so its click handlers can
		// be called right away.
		return Robolectric.buildActivity(StartingPlace.class).setup().get();
	}

	/** Builds the screen the activity started last, checking its class. */
	private static <T extends Activity> T follow(Activity from, Class<T> type) {
		// Robolectric removes the intent from the queue of started activities, so a second call
		// sees the next start; if nothing was started it returns null and the next line throws.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		// Building with the started intent hands its extras to the new screen, as a real launch
		// would.
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/**
	 * Casts to TextView, so the id must name a text view inside the given row.
	 */
	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Activity is not a View, so this overload searches the whole screen instead of one row.
	 */
	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The row a list shows at a position. */
	private static View row(ListView list, int position) {
		// Asks the adapter for a fresh view with no view to reuse, so it works whether or not the
		// list has laid out child views.
		return list.getAdapter().getView(position, null, list);
	}

	private static void tap(ListView list, int position) {
		// The position is also passed as the row id, so a listener that reads either gets the same
		// index.
		list.performItemClick(row(list, position), position, position);
	}

	/** Home, once it has stored the list of companies, opens ListedCompanies. */
	private static ListedCompanies companies() {
		StartingPlace home = home();
		// Home stores the feed as one string in the "listedCompanies" preferences; until that
		// string is non-empty ListedCompanies would open with no rows.
		StandIn.waitFor(() -> home.getSharedPreferences("listedCompanies", 0).getString("listedCompanies", "").length() > 0);
		home.Companies(null);
		return follow(home, ListedCompanies.class);
	}

	@Test
	public void listedCompaniesShowTheStoredListFilterAndOpenTheTappedStock() throws Exception {
		// before home has stored the list, the screen opens empty
		ListedCompanies early = Robolectric.buildActivity(ListedCompanies.class).setup().get();
		// A screen built before home has stored anything shows zero rows.
		assertEquals(0, ((ListView) early.findViewById(R.id.lv_history)).getCount());
		ListedCompanies screen = companies();

		JSONArray companies = new JSONArray(JSONFeedReader.readJSONFeed(server + "/stock_app/listed_companies"));
		ListView list = (ListView) screen.findViewById(R.id.lv_history);
		assertEquals(companies.length(), list.getCount());
		// Each row reads "name  :  symbol" in feed order; trim removes the padding around the
		// text.
		for (int i = 0; i < companies.length(); i++) {
			JSONObject company = companies.getJSONObject(i);
			// the last entry keeps the space after the stored list's last comma
			assertEquals(company.getString("name") + "  :  " + company.getString("symbol"), ((TextView) row(list, i)).getText().toString().trim());
		}

		// Typing the last company's symbol must leave exactly one row, so that symbol is expected
		// to match no other entry.
		JSONObject last = companies.getJSONObject(companies.length() - 1);
		((EditText) screen.findViewById(R.id.etThisIsForFiltering)).setText(last.getString("symbol"));
		// The count changes only once the filter has run, so the test waits for it before reading
		// the row.
		StandIn.waitFor(() -> list.getCount() == 1);
		assertEquals(last.getString("name") + "  :  " + last.getString("symbol"), ((TextView) row(list, 0)).getText().toString().trim());
		tap(list, 0);
		Intent detail = shadowOf(screen).getNextStartedActivity();
		assertEquals(StockDetailScreen.class.getName(), detail.getComponent().getClassName());
		// The tapped row's symbol reaches the detail screen in the "stock" extra.
		assertEquals(last.getString("symbol"), detail.getStringExtra("stock"));
	}

	@Test
	public void brokersShowCodesThenBranchesThenNumbersAndATappedNumberIsCalled() throws Exception {
		StartingPlace home = home();
		home.showBrokersList(null);
		BrokersList brokers = follow(home, BrokersList.class);
		JSONArray feed = new JSONArray(JSONFeedReader.readJSONFeed(server + "/stock_app/brokers/"));
		ListView list = (ListView) brokers.findViewById(R.id.listOfBroker);
		// The broker list fills after its feed is read, so the test waits until it has one row per
		// feed entry.
		StandIn.waitFor(() -> list.getCount() == feed.length());
		// Ends as the last broker with more than one branch, so the branch and dialog checks cover
		// a multi-row list; with no such broker it stays 0.
		int pick = 0;
		for (int i = 0; i < feed.length(); i++) {
			// the list numbers brokers in feed order from 1
			assertEquals("" + (i + 1), text(row(list, i), R.id.tv_code_name));
			assertEquals(feed.getJSONObject(i).getString("broker_name"), text(row(list, i), R.id.tv_name_of_firm));
			if (feed.getJSONObject(i).getJSONArray("broker_info").length() > 1) {
				pick = i;
			}
		}
		JSONObject broker = feed.getJSONObject(pick);
		JSONArray branches = broker.getJSONArray("broker_info");

		tap(list, pick);
		BrokerDetails details = follow(brokers, BrokerDetails.class);
		assertEquals(broker.getString("broker_name"), text(details, R.id.tv_name_of_broker));
		ListView branchList = (ListView) details.findViewById(R.id.listViewOfThatBroker);
		// One branch row per broker_info entry, in feed order, showing code, telephone and address
		// as given.
		assertEquals(branches.length(), branchList.getCount());
		for (int i = 0; i < branches.length(); i++) {
			View branch = row(branchList, i);
			assertEquals(branches.getJSONObject(i).getString("broker_code"), text(branch, R.id.tv_broker_code));
			assertEquals(branches.getJSONObject(i).getString("telephone"), text(branch, R.id.tv_tel_number));
			assertEquals(branches.getJSONObject(i).getString("address"), text(branch, R.id.tv_address));
		}

		int last = branches.length() - 1;
		// Tapping a branch opens a dialog that lists that branch's numbers.
		tap(branchList, last);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ListView numbers = (ListView) dialog.findViewById(R.id.lv_for_call);
		// The telephone field is split on commas, one dialog row per piece: a value of the form
		// "x,y" gives two rows.
		String[] expected = branches.getJSONObject(last).getString("telephone").split(",");
		assertEquals(expected.length, numbers.getCount());
		for (int i = 0; i < expected.length; i++) {
			// Each row shows its piece as split, spaces included.
			assertEquals(expected[i], text(row(numbers, i), R.id.tvPhoneNumber));
		}
		tap(numbers, expected.length - 1);
		Intent call = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The dialled number is the piece with hyphens removed and outer spaces trimmed, so "
		// 01-234" becomes "tel:01234".
		assertEquals("tel:" + expected[expected.length - 1].replace("-", "").trim(), call.getDataString());
		// Choosing a number also closes the dialog.
		assertFalse(dialog.isShowing());
	}

	/** Fills the calculator's fields ("" leaves one empty) and presses Calculate. */
	private static void calculate(ShareCalculator calc, boolean selling, boolean institutional,
			String qty, String rate, String bought) {
		// The buy or sell choice is clicked, not just checked, so the screen reacts as to a tap;
		// the private or institutional choice only needs its checked state.
		RadioButton kind = (RadioButton) calc.findViewById(selling ? R.id.rbSelling : R.id.rbBuying);
		kind.performClick();
		((RadioButton) calc.findViewById(institutional ? R.id.rbInstitutional : R.id.rbPrivate)).setChecked(true);
		((EditText) calc.findViewById(R.id.etNoOfShares)).setText(qty);
		((EditText) calc.findViewById(R.id.etRateOfShares)).setText(rate);
		((EditText) calc.findViewById(R.id.etWhatPriceYouBought)).setText(bought);
		// Calculate reads the five inputs and fills or hides the result views.
		calc.Calculate(null);
	}

	/** A shown fee or amount, without the sign a fee is shown with. */
	private static double figure(ShareCalculator calc, int id) {
		// Fees are shown as "+" when buying and "-" when selling; one leading sign is stripped, so
		// "-540.00" reads as 540, while net profit or loss is parsed directly to keep its sign.
		return Double.parseDouble(text(calc, id).replaceFirst("^[+-]", ""));
	}

	private static int colour(ShareCalculator calc, int id) {
		return ((TextView) calc.findViewById(id)).getCurrentTextColor();
	}

	private static ShareCalculator calculator() {
		StartingPlace home = home();
		home.ShareCalculator(null);
		return follow(home, ShareCalculator.class);
	}

	@Test
	public void calculatorBuysAndSellsWithFeesAndMarksEmptyFields() {
		ShareCalculator calc = calculator();
		View results = calc.findViewById(R.id.llAllCalculations);
		CalculatorAxioms axioms = new CalculatorAxioms();

		calculate(calc, false, false, "", "", "");
		// Both empty fields turn their labels red and no results are shown.
		assertEquals(Color.RED, colour(calc, R.id.tvLablNoOfShares));
		assertEquals(Color.RED, colour(calc, R.id.tvThatSaysBuyingPrice));
		assertEquals(View.GONE, results.getVisibility());
		// text that is not a number is marked like an empty field
		calculate(calc, false, false, "100", ".", "");
		// The quantity is now a number, so its label returns to black.
		assertEquals(Color.BLACK, colour(calc, R.id.tvLablNoOfShares));
		assertEquals(Color.RED, colour(calc, R.id.tvThatSaysBuyingPrice));
		assertEquals(View.GONE, results.getVisibility());

		// buying 100 at 500: 50000 + 1% commission + 0.015% SEBON + 5 name transfer
		calculate(calc, false, false, "100", "500", "");
		assertEquals(Color.BLACK, colour(calc, R.id.tvLablNoOfShares));
		assertEquals(View.VISIBLE, results.getVisibility());
		// Buying has no capital gain tax row.
		assertEquals(View.GONE, calc.findViewById(R.id.ll_capital_gain_tax).getVisibility());
		assertEquals("Amount Payable", text(results, R.id.tvForReceivingOrPaying));
		assertEquals(50000, figure(calc, R.id.tvTotalAmount), 0.001);
		// Buying fees carry a plus sign, as they add to the amount payable.
		assertEquals("+", text(results, R.id.tvbroker_commission).substring(0, 1));
		assertEquals(axioms.getBrokerComission(50000), figure(calc, R.id.tvbroker_commission), 0.001);
		assertEquals(axioms.getSEBONCommission(50000), figure(calc, R.id.tv_sebon_fee), 0.001);
		assertEquals(5, figure(calc, R.id.tv_name_transfer_fee), 0.001);
		assertEquals(50000 + 500 + 7.5 + 5, figure(calc, R.id.tv_final_amount), 0.001);

		// selling without the bought price: its label turns red and the results stay hidden
		calculate(calc, true, false, "100", "600", " ");
		assertEquals(Color.RED, colour(calc, R.id.tvThatSaysSellingPrice));
		assertEquals(View.GONE, results.getVisibility());

		// selling 100 bought at 500 for 600: the sale's fees, tax and what is left
		calculate(calc, true, false, "100", "600", "500");
		assertEquals(Color.BLACK, colour(calc, R.id.tvThatSaysSellingPrice));
		assertEquals(View.VISIBLE, results.getVisibility());
		// Selling has no name transfer fee.
		assertEquals(View.GONE, calc.findViewById(R.id.ll_name_transfer_fee).getVisibility());
		assertEquals("Amount Receivable", text(results, R.id.tvForReceivingOrPaying));
		assertEquals("-", text(results, R.id.tvbroker_commission).substring(0, 1));
		assertEquals(axioms.getBrokerComission(60000), figure(calc, R.id.tvbroker_commission), 0.001);
		assertEquals(axioms.getSEBONCommission(60000), figure(calc, R.id.tv_sebon_fee), 0.001);
		// Cost is 50000 + 500 + 7.5 + 5 = 50512.5; proceeds are 60000 - 540 (0.9%) - 9 (0.015%) =
		// 59451; the gain of 8938.5 gives a 5% tax of 446.925.
		double cost = 50000 + 500 + 7.5 + 5, proceeds = 60000 - 540 - 9, tax = 0.05 * (proceeds - cost);
		assertEquals(tax, figure(calc, R.id.tv_capital_gain_tax), 0.01);
		assertEquals(proceeds - tax, figure(calc, R.id.tv_final_amount), 0.01);
		// Net profit is proceeds less cost less tax: 59451 - 50512.5 - 446.925 = 8491.575.
		assertEquals(proceeds - cost - tax, Double.parseDouble(text(calc, R.id.tv_net_profit_loss)), 0.01);
	}

	@Test
	public void commissionBandsApplyTheirRateToTheWholeAmountUpToEachBound() {
		ShareCalculator calc = calculator();
		// {amount, rate}: each bound belongs to the lower band; nothing above 60000000
		double[][] bands = {{50000, 0.01}, {50001, 0.009}, {500000, 0.009}, {500001, 0.008}, {1000000, 0.008},
				{1000001, 0.007}, {60000000, 0.007}, {60000001, 0}};
		for (double[] band : bands) {
			// A quantity of 1 makes the amount equal the rate, e.g. 500001 at 0.8% gives 4000.008
			// commission.
			calculate(calc, false, false, "1", String.valueOf((long) band[0]), "");
			assertEquals("commission on " + band[0], band[0] * band[1], figure(calc, R.id.tvbroker_commission), 0.01);
			// SEBON's 0.015% applies in every band, including above 60000000 where commission is
			// 0.
			assertEquals("SEBON on " + band[0], band[0] * 0.00015, figure(calc, R.id.tv_sebon_fee), 0.01);
		}
		// the axioms' bands meet at the same bounds: a paisa above one takes the next rate
		double[][] above = {{50000.01, 0.009}, {500000.01, 0.008}, {1000000.01, 0.007}};
		for (double[] band : above) {
			// Fractional amounts reach the axioms directly: 50000.01 at 0.9% is about 450.0001,
			// less than the 500 charged on 50000 at 1%.
			assertEquals("commission on " + band[0], band[0] * band[1], new CalculatorAxioms().getBrokerComission(band[0]), 0.001);
		}
	}

	@Test
	public void capitalGainTaxIsFivePercentPrivateTenInstitutionalAndNothingWithoutAGain() {
		ShareCalculator calc = calculator();
		// 100 bought at 1000 cost 100000 + 900 + 15 + 5; sold at 1200 they bring 120000 - 1080 - 18
		double gain = (120000 - 1080 - 18) - (100000 + 900 + 15 + 5);
		calculate(calc, true, false, "100", "1200", "1000");
		assertEquals(0.05 * gain, figure(calc, R.id.tv_capital_gain_tax), 0.01);
		assertEquals(0.95 * gain, Double.parseDouble(text(calc, R.id.tv_net_profit_loss)), 0.01);
		calculate(calc, true, true, "100", "1200", "1000");
		assertEquals(0.1 * gain, figure(calc, R.id.tv_capital_gain_tax), 0.01);
		assertEquals(0.9 * gain, Double.parseDouble(text(calc, R.id.tv_net_profit_loss)), 0.01);

		// sold at the price bought: the fees make a loss, which is not taxed
		calculate(calc, true, true, "100", "1000", "1000");
		assertEquals(0, figure(calc, R.id.tv_capital_gain_tax), 0.001);
		// Cost 100920 less proceeds 99085 leaves a loss of 1835, both sides' fees plus the 5 name
		// transfer fee.
		assertEquals(-(2 * (900 + 15) + 5), Double.parseDouble(text(calc, R.id.tv_net_profit_loss)), 0.01);
		// With no tax, the amount received is just the proceeds.
		assertEquals(100000 - 900 - 15, figure(calc, R.id.tv_final_amount), 0.01);
	}

	@Test
	public void largeAmountsAreShownToThePaisa() {
		ShareCalculator calc = calculator();
		// 500 × 628.8 = 314400, plus 2829.6 commission at 0.9%, 47.16 SEBON and 5 gives 317281.76.
		calculate(calc, false, false, "500", "628.8", "");
		assertEquals("317281.76", text(calc, R.id.tv_final_amount));
		calculate(calc, false, false, "1000", "1047.6", "");
		assertEquals("1055095.34", text(calc, R.id.tv_final_amount));
		// 1257600 sold less 8803.2 (0.7%) and 188.64 leaves 1248608.16; cost 1000000 + 8000 (0.8%,
		// the bound's lower band) + 150 + 5 = 1008155; institutional tax is 10% of 240453.16,
		// shown as -24045.32.
		calculate(calc, true, true, "2000", "628.8", "500");
		assertEquals("1224562.84", text(calc, R.id.tv_final_amount));
		assertEquals("-24045.32", text(calc, R.id.tv_capital_gain_tax));
		// ten million and more: 10000000 + 70000 commission + 1500 SEBON + 5, not in exponent form
		calculate(calc, false, false, "10000", "1000", "");
		// Results keep two decimal places even at this size.
		assertEquals("10071505.00", text(calc, R.id.tv_final_amount));
	}

	@Test
	public void contactUsOpensItsLinksAndTheShareItemOffersFiveMedia() {
		StartingPlace home = home();
		home.contactUs(null);
		ContactUs contact = follow(home, ContactUs.class);

		contact.openFacebook(null);
		// Compared with ContactUs's own intent builder, so the test holds whichever address that
		// builder picks.
		assertEquals(ContactUs.getOpenFacebookIntent(contact).getData(), shadowOf(contact).getNextStartedActivity().getData());
		contact.openTwitter(null);
		assertTrue(shadowOf(contact).getNextStartedActivity().getDataString().startsWith("https://twitter.com/"));
		contact.visitWebsite(null);
		assertEquals(Intent.ACTION_VIEW, shadowOf(contact).getNextStartedActivity().getAction());
		contact.sendEmail(null);
		Intent email = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		// The email goes to one recipient.
		assertEquals(1, email.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
		contact.rateUs(null);
		// The rating link names this app's own package.
		assertTrue(shadowOf(contact).getNextStartedActivity().getDataString()
				.startsWith("https://play.google.com/store/apps/details?id=" + contact.getPackageName()));

		// The menu item with id refresh opens the share dialog; clickMenuItem returns true when
		// the item was handled.
		assertTrue(shadowOf(contact).clickMenuItem(R.id.refresh));
		Dialog media = ShadowDialog.getLatestDialog();
		assertTrue(media.isShowing());
		// Web addresses each media row falls back to, in the order of rows.
		String[] web = {"https://m.facebook.com", "https://mobile.twitter.com", "https://plus.google.com"};
		int[] rows = {R.id.ll_facebook, R.id.ll_twitter, R.id.ll_googleplus};
		for (int i = 0; i < rows.length; i++) {
			// none of these apps is installed here: each opens its web page
			assertTrue(media.findViewById(rows[i]).performClick());
			assertEquals(web[i], shadowOf(contact).getNextStartedActivity().getDataString());
		}
		assertTrue(media.findViewById(R.id.ll_sms).performClick());
		// The SMS and email rows both carry the screen's whatToShare text.
		assertEquals(contact.whatToShare, shadowOf(contact).getNextStartedActivity().getStringExtra("sms_body"));
		assertTrue(media.findViewById(R.id.ll_email).performClick());
		Intent mail = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(contact.whatToShare, mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Opens the menu with the home button, then checks its entries. */
	private static void checkSideMenu(Activity screen, int... unbound) {
		SlideHolder menu = (SlideHolder) screen.findViewById(R.id.slideHolder);
		// The menu starts closed and the home button opens it.
		assertFalse(menu.isOpened());
		assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
		assertTrue(menu.isOpened());
		checkEntries(screen, unbound);
	}

	/**
	 * Taps every shown entry: it opens its screen, or the screen's own entry closes the menu. An
	 * entry the screen has no handler for (unbound) is not shown.
	 */
	private static void checkEntries(Activity screen, int... unbound) {
		SlideHolder menu = (SlideHolder) screen.findViewById(R.id.slideHolder);
		// Clears starts queued by earlier steps, so each tap is matched only with what it starts.
		shadowOf(screen).clearNextStartedActivities();
		for (int i = 0; i < ENTRIES.length; i++) {
			String entry = screen.getResources().getResourceEntryName(ENTRIES[i]);
			boolean isUnbound = false;
			for (int id : unbound) {
				// OR over the unbound ids marks the entry if any of them equals it.
				isUnbound |= id == ENTRIES[i];
			}
			// The entry's resource name labels each failure, naming the entry that broke.
			assertEquals(entry, isUnbound ? View.GONE : View.VISIBLE, screen.findViewById(ENTRIES[i]).getVisibility());
			if (isUnbound) {
				continue;
			}
			screen.findViewById(ENTRIES[i]).performClick();
			Intent next = shadowOf(screen).getNextStartedActivity();
			// A screen's own entry starts nothing and closes the menu; home reopens it so later
			// entries are tapped with the menu open.
			if (TARGETS[i] == screen.getClass()) {
				assertNull(entry, next);
				assertFalse(entry, menu.isOpened());
				shadowOf(screen).clickMenuItem(android.R.id.home);
			} else {
				assertNotNull(entry, next);
				assertEquals(entry, TARGETS[i].getName(), next.getComponent().getClassName());
			}
		}
	}

	@Test
	public void homeButtonOpensTheSideMenuWhichShowsOnlyTheEntriesItsScreenHandles() {
		// ListedCompanies is built through home so it has stored companies to show.
		checkSideMenu(companies());
		checkSideMenu(Robolectric.buildActivity(ShareCalculator.class).setup().get());
		// MarketInformation hides only Contact Us.
		checkSideMenu(Robolectric.buildActivity(MarketInformation.class).setup().get(), R.id.ll_contact_us);
		checkSideMenu(Robolectric.buildActivity(LastTradingOfThatOrganization.class,
				new Intent().putExtra("id", "SGCB").putExtra("name", "SGCB")).setup().get(), R.id.ll_news);
		Intent account = new Intent().putExtra("email", "a@b.example").putExtra("phone", "1").putExtra("name", "A")
				.putExtra("regDate", "2024-01-01T00:00").putExtra("subsDate", "2024-01-01").putExtra("expDate", "2025-01-01");
		// Passing every entry as unbound means the account and transaction screens hide them all,
		// leaving only the menu's opening to check.
		checkSideMenu(Robolectric.buildActivity(MyAccount.class, account).setup().get(), ENTRIES);
		Intent deal = new Intent().putExtra("symbol", "SGCB").putExtra("qty", "4").putExtra("price", "600").putExtra("date", "2024-3-15");
		checkSideMenu(Robolectric.buildActivity(DetailsOfATransaction.class, deal).setup().get(), ENTRIES);
		// Menu opening is not checked here; SellTheShareOf is no entry's target, so each shown
		// entry must start a new screen.
		checkEntries(Robolectric.buildActivity(SellTheShareOf.class, new Intent().putExtra("qty", "10")).setup().get(), R.id.ll_news);
	}
}

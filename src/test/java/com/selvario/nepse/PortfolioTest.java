package com.selvario.nepse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PortfolioTest {

	/**
	 * Every account registered here uses this password; login, requests and intent extras are
	 * checked against it.
	 */
	private static final String PASSWORD = "secret12";
	/**
	 * The text colour expected for gains of zero or more, compared in assertTotal.
	 */
	private static final int GREEN = Color.argb(255, 0, 130, 0);
	private static int accounts;
	private String server;

	@Before
	public void startStandIn() {
		server = StandIn.start();
	}

	// ---- the stand-in, asked directly ----

	private String post(String path, JSONObject body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		// Writes the JSON body; the default POST is used because output is enabled.
		c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		// For a status of 400 or more the error stream is read, so a refused request returns its
		// body instead of throwing.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private JSONObject account(String email) throws Exception {
		// Most endpoints take email and password; callers add further fields with put.
		return new JSONObject().put("email", email).put("password", PASSWORD);
	}

	/** A new account holding the given holdings: {symbol, qty, price} each. */
	private String register(String[]... holdings) throws Exception {
		String email = "holder" + (++accounts) + "." + System.nanoTime() + "@example.com";
		post("/stock_app/user_add/", account(email).put("name", "Ram Holder").put("phone", "9800000000"));
		for (String[] h : holdings) {
			// Each holding's transaction number is "T" plus its symbol and its note "n" plus its
			// symbol, e.g. HHPL gives "THHPL", which a details test checks.
			post("/stock_app/add_to_portfolio/", account(email).put("stock_to_add", new JSONObject().put("symbol", h[0])
					.put("qty", h[1]).put("price", h[2]).put("trNo", "T" + h[0]).put("broker", "42").put("note", "n" + h[0])
					.put("date", "2024-1-5 00:00:00").put("type", "Ordinary").put("investmentType", "Private")));
		}
		return email;
	}

	private JSONArray portfolioOf(String email) throws Exception {
		// Holdings are read back from the login response's "portfolio" array.
		return new JSONObject(post("/stock_app/user_login/", account(email))).getJSONArray("portfolio");
	}

	private JSONObject ltpOf(String symbol) throws Exception {
		JSONArray answer = new JSONArray(post("/stock_app/get_ltp/",
				new JSONObject().put("stocks", new JSONArray().put(symbol).toString())));
		return answer.getJSONObject(0);
	}

	// ---- the app, the way the user goes ----

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	private static <T extends Activity> T open(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Fails here if navigation started a different screen, before anything is built from the
		// intent.
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	private static void waitForTotals(PortFolio p) {
		// The total worth is blank until prices have arrived, so non-blank text counts as loaded.
		StandIn.waitFor(() -> text(p, R.id.tvTotalWorth).trim().length() > 0);
	}

	/** Home (online, until it has stored the listed companies) → Login → PortFolio. */
	private PortFolio login(String email, boolean remember) {
		StartingPlace home = Robolectric.buildActivity(StartingPlace.class).setup().get();
		// Logging in starts only after home has stored the listed companies in preferences.
		StandIn.waitFor(() -> home.getSharedPreferences("listedCompanies", Context.MODE_PRIVATE).contains("listedCompanies"));
		home.Login(null);
		LoginActivity login = open(home, LoginActivity.class);
		type(login, R.id.login_email, email);
		type(login, R.id.login_password, PASSWORD);
		((CheckBox) login.findViewById(R.id.chkBoxRememberMe)).setChecked(remember);
		login.loginUser(null);
		// peek leaves the intent in place so open can take it and check its class.
		StandIn.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		PortFolio p = open(login, PortFolio.class);
		waitForTotals(p);
		return p;
	}

	private static View row(Activity a, int listId, int position) {
		ListView list = (ListView) a.findViewById(listId);
		// A null convertView makes the adapter build a fresh row, so rows not laid out on screen
		// can be read too.
		return list.getAdapter().getView(position, null, list);
	}

	private static String cell(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Taps a row of a list and returns the intent it started. */
	private static Intent tap(Activity a, int listId, int position) {
		ListView list = (ListView) a.findViewById(listId);
		// The row position doubles as its id in the click.
		list.performItemClick(row(a, listId, position), position, position);
		return shadowOf(a).getNextStartedActivity();
	}

	private static Intent menu(PortFolio p, int item) {
		shadowOf(p).clickMenuItem(item);
		return shadowOf(p).getNextStartedActivity();
	}

	/** Lets the activity's post finish and hands its result to the activity that started it. */
	private static void returnTo(Activity parent, Intent request, Activity child) {
		StandIn.waitFor(child::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(child).getResultCode());
		// Hands the child's result intent to the parent under the original request, as its
		// activity result.
		shadowOf(parent).receiveResult(request, Activity.RESULT_OK, shadowOf(child).getResultIntent());
	}

	// ---- jobs ----

	@Test
	public void portfolioShowsHoldingsWithLivePricesRefreshesAndItsMenuOpensEachScreen() throws Exception {
		// One holding of 10 shares bought at 500.
		String email = register(new String[] {"SGCB", "10", "500"});
		PortFolio p = login(email, true);
		JSONObject ltp = ltpOf("SGCB");
		View r = row(p, R.id.listview_portfolio, 0);
		assertEquals(1, ((ListView) p.findViewById(R.id.listview_portfolio)).getAdapter().getCount());
		assertEquals("SGCB", cell(r, R.id.tvsymbol));
		assertEquals("10", cell(r, R.id.tvunits));
		assertEquals("500", cell(r, R.id.tvBuyingPrice));
		assertEquals(ltp.getString("live_trade_price"), cell(r, R.id.tvltp));
		// E.g. a live price of 512.3 gives round(12.3 × 10) = 123; the cell starts with that
		// number and an arrow may follow.
		long overall = Math.round((ltp.getDouble("live_trade_price") - 500) * 10);
		assertTrue(cell(r, R.id.tvOverallGain).startsWith(String.valueOf(overall)));
		String worth = text(p, R.id.tvTotalWorth);

		// A refresh must reproduce the same worth and the same single row.
		shadowOf(p).clickMenuItem(R.id.refresh);
		waitForTotals(p);
		assertEquals(worth, text(p, R.id.tvTotalWorth));
		assertEquals(1, ((ListView) p.findViewById(R.id.listview_portfolio)).getAdapter().getCount());

		// Each menu item starts its screen carrying the logged-in user's email, name or password
		// as extras.
		Intent add = menu(p, R.id.addToPortFolio);
		assertEquals(AddToPortfolio.class.getName(), add.getComponent().getClassName());
		assertEquals(email, add.getStringExtra("email"));
		Intent mine = menu(p, R.id.mYAccount);
		assertEquals(MyAccount.class.getName(), mine.getComponent().getClassName());
		assertEquals("Ram Holder", mine.getStringExtra("name"));
		assertEquals(email, menu(p, R.id.changePassword).getStringExtra("email"));
		Intent bought = menu(p, R.id.purchase_history);
		assertEquals(PurchaseHistory.class.getName(), bought.getComponent().getClassName());
		assertEquals(PASSWORD, bought.getStringExtra("password"));
		assertEquals(SellingHistory.class.getName(), menu(p, R.id.sellingHistory).getComponent().getClassName());

		// "Remember me" stored save = true; logging out returns home, finishes the portfolio and
		// clears it, so a fresh login screen is unchecked and blank.
		assertTrue(p.getSharedPreferences("unPwd", Context.MODE_PRIVATE).getBoolean("save", false));
		assertEquals(StartingPlace.class.getName(), menu(p, R.id.logOut).getComponent().getClassName());
		assertTrue(p.isFinishing());
		assertFalse(p.getSharedPreferences("unPwd", Context.MODE_PRIVATE).getBoolean("save", true));
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertFalse(((CheckBox) again.findViewById(R.id.chkBoxRememberMe)).isChecked());
		assertEquals("", text(again, R.id.login_email));
	}

	@Test
	public void addingAHoldingPicksTheCompanyChecksTheFormPostsItAndPortfolioShowsIt() throws Exception {
		String email = register();
		PortFolio p = login(email, false);
		p.AddToPortFolio(null);
		Intent request = shadowOf(p).getNextStartedActivity();
		AddToPortfolio add = Robolectric.buildActivity(AddToPortfolio.class, request).setup().get();

		// Opens the company picker dialog; filtering on "bank" is typed into it next.
		add.MakeListViewVisible(null);
		Dialog picker = ShadowDialog.getLatestDialog();
		((EditText) picker.findViewById(R.id.etfilter_text)).setText("bank");
		List<String> banks = new ArrayList<>();
		JSONArray companies = new JSONArray(JSONFeedReader.readJSONFeed(server + "/stock_app/listed_companies"));
		for (int i = 0; i < companies.length(); i++) {
			JSONObject c = companies.getJSONObject(i);
			// Case-insensitive: a name with a word beginning "bank" matches, as the filter is
			// expected to.
			if (c.getString("name").matches("(?i).*\\bbank.*")) {
				banks.add(c.getString("symbol"));
			}
		}
		ListAdapter shown = ((ListView) picker.findViewById(R.id.listViewForFiltering)).getAdapter();
		StandIn.waitFor(() -> shown.getCount() == banks.size());
		for (int i = 0; i < shown.getCount(); i++) {
			// Each row ends with two spaces, a colon, two spaces and the symbol.
			assertTrue(shown.getItem(i).toString().trim().endsWith("  :  " + banks.get(i)));
		}
		ListView list = (ListView) picker.findViewById(R.id.listViewForFiltering);
		// Picking the second match fills the name field and closes the picker.
		list.performItemClick(shown.getView(1, null, list), 1, 1);
		assertEquals(banks.get(1), text(add, R.id.etNameOfShares));
		assertFalse(picker.isShowing());

		// With shares and price empty, both warnings show; the name warning stays hidden since a
		// company was picked, and no progress dialog exists, so nothing was posted.
		add.PleaseAdd(null);
		assertEquals(View.VISIBLE, add.findViewById(R.id.tv_no_of_shares_warniing).getVisibility());
		assertEquals(View.VISIBLE, add.findViewById(R.id.tv_buying_price_warning).getVisibility());
		assertEquals(View.GONE, add.findViewById(R.id.tv_name_of_bank_warning).getVisibility());
		assertNull(add.dialog);

		type(add, R.id.etNoOfShares, "20");
		type(add, R.id.etBuyingPrice, "300.5");
		type(add, R.id.etTransactionNumber, "TR7");
		((DatePicker) add.findViewById(R.id.datePicker1)).updateDate(2024, 2, 15);
		((Spinner) add.findViewById(R.id.type_of_share)).setSelection(1);
		// DatePicker months are zero-based, so month index 2 above is posted as month 3.
		add.PleaseAdd(null);
		returnTo(p, request, add);
		waitForTotals(p);

		JSONObject held = portfolioOf(email).getJSONObject(0);
		assertEquals(banks.get(1), held.getString("symbol"));
		assertEquals("2024-3-15 00:00:00", held.getString("date"));
		// The stored type is the text of the spinner's second item.
		assertEquals(((Spinner) add.findViewById(R.id.type_of_share)).getItemAtPosition(1), held.getString("type"));
		View r = row(p, R.id.listview_portfolio, 0);
		assertEquals(held.getString("symbol"), cell(r, R.id.tvsymbol));
		assertEquals(held.getString("qty"), cell(r, R.id.tvunits));
		assertEquals(held.getString("price"), cell(r, R.id.tvBuyingPrice));
		assertEquals(ltpOf(held.getString("symbol")).getString("live_trade_price"), cell(r, R.id.tvltp));
	}

	@Test
	public void addOnAStocksDetailAddsThatCompanyToTheLastLoginsPortfolio() throws Exception {
		String email = register();
		login(email, false);
		// not to be remembered: the password stays out of the preferences, yet Add still works
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("unPwd", Context.MODE_PRIVATE).contains("pwd"));
		// Opens a stock's detail screen directly, with the symbol as the "stock" extra.
		Intent toDetail = new Intent(RuntimeEnvironment.getApplication(), StockDetailScreen.class).putExtra("stock", "SGCB");
		StockDetailScreen detail = Robolectric.buildActivity(StockDetailScreen.class, toDetail).setup().get();
		detail.AddToProfile(null);
		AddToPortfolio add = open(detail, AddToPortfolio.class);
		assertEquals("SGCB", text(add, R.id.etNameOfShares));
		type(add, R.id.etNoOfShares, "10");
		type(add, R.id.etBuyingPrice, "600");
		add.PleaseAdd(null);
		// Add posts with the last login's credentials even though the password was not saved;
		// logging in again then lists the new holding.
		StandIn.waitFor(add::isFinishing);
		assertEquals("Added Sucessfully", ShadowToast.getTextOfLatestToast());
		assertEquals("SGCB", cell(row(login(email, false), R.id.listview_portfolio, 0), R.id.tvsymbol));
	}

	@Test
	public void addOpensBeforeTheCompanyListIsStored() {
		// Nothing in this test has stored listedCompanies, yet the form still shows the symbol
		// passed in "id".
		Intent request = new Intent(RuntimeEnvironment.getApplication(), AddToPortfolio.class)
				.putExtra("email", "a@example.com").putExtra("password", PASSWORD).putExtra("id", "SGCB");
		AddToPortfolio add = Robolectric.buildActivity(AddToPortfolio.class, request).setup().get();
		assertEquals("SGCB", text(add, R.id.etNameOfShares));
	}

	/**
	 * Runs on a 360×640dp screen; each of the date picker's day, month and year columns must be
	 * shown with a nonzero width.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void theAddAndSaleFormsShowDayMonthAndYear() throws Exception {
		PortFolio p = login(register(new String[] {"SGCB", "10", "500"}), false);
		p.AddToPortFolio(null);
		assertDayMonthAndYearShow((DatePicker) open(p, AddToPortfolio.class).findViewById(R.id.datePicker1));
		assertDayMonthAndYearShow((DatePicker) openSale(p).findViewById(R.id.datePicker1s));
	}

	private static void assertDayMonthAndYearShow(DatePicker picker) {
		// Idling lets pending layout run so widths are set.
		shadowOf(Looper.getMainLooper()).idle();
		for (String column : new String[] {"day", "month", "year"}) {
			// Looks up the platform's own "day", "month" and "year" ids inside the picker.
			View spinner = picker.findViewById(Resources.getSystem().getIdentifier(column, "id", "android"));
			assertTrue(column, spinner.isShown() && spinner.getWidth() > 0);
		}
	}

	/** PortFolio → its first row's details → the sale screen. */
	private SellTheShareOf openSale(PortFolio p) {
		// Tapping the first row gives the intent for its details screen.
		PortfolioDetailsOfSelection details = Robolectric.buildActivity(PortfolioDetailsOfSelection.class,
				tap(p, R.id.listview_portfolio, 0)).setup().get();
		details.SellThisShare(null);
		return open(details, SellTheShareOf.class);
	}

	@Test
	public void aHoldingShowsItsFiguresSellsPartAndIsRemovedAndPortfolioFollows() throws Exception {
		String email = register(new String[] {"HHPL", "10", "250"});
		PortFolio p = login(email, false);
		JSONObject ltp = ltpOf("HHPL");
		double live = ltp.getDouble("live_trade_price");
		Intent toDetails = tap(p, R.id.listview_portfolio, 0);
		PortfolioDetailsOfSelection details = Robolectric.buildActivity(PortfolioDetailsOfSelection.class, toDetails).setup().get();
		assertEquals("HHPL", text(details, R.id.tvName));
		assertEquals("250", text(details, R.id.tvBuyingPrice));
		assertEquals(ltp.getString("live_trade_price"), text(details, R.id.tvPresentPrice));
		assertEquals(ltp.getString("last_trade_price"), text(details, R.id.tvLTPValue));
		// Today's gain is round((live − last trade price) × 10) and the overall gain round((live −
		// 250) × 10); e.g. live 260.5 gives 105.
		assertEquals(String.valueOf(Math.round((live - ltp.getDouble("last_trade_price")) * 10)), text(details, R.id.tvGainToday));
		assertEquals(String.valueOf(Math.round((live - 250) * 10)), text(details, R.id.tvOverallGain));
		assertEquals("10", text(details, R.id.tvQuantityOfShares));
		assertEquals("THHPL", text(details, R.id.tvTransactionNumber));
		assertEquals("2024-1-5", text(details, R.id.tvShareBoughtDate));
		assertEquals("Private", text(details, R.id.tvTypeOfInvestment));

		details.ViewFloorSheet(null);
		Intent stock = shadowOf(details).getNextStartedActivity();
		assertEquals(StockDetailScreen.class.getName(), stock.getComponent().getClassName());
		assertEquals("HHPL", stock.getStringExtra("stock"));

		details.SellThisShare(null);
		Intent toSale = shadowOf(details).getNextStartedActivity();
		SellTheShareOf sale = Robolectric.buildActivity(SellTheShareOf.class, toSale).setup().get();
		// The label text is exactly as the screen shows it.
		assertEquals("  of 10shares", text(sale, R.id.tvTotalAmountOfShares));
		type(sale, R.id.etNoOfSharesS, "4");
		type(sale, R.id.etBuyingPrices, "300");
		((DatePicker) sale.findViewById(R.id.datePicker1s)).updateDate(2024, 2, 15);
		sale.SellTheShare(null);
		// The results travel back in order: sale to details, then details to the portfolio, which
		// reloads.
		returnTo(details, toSale, sale);
		returnTo(p, toDetails, details);
		waitForTotals(p);
		// 10 held minus 4 sold leaves 6.
		assertEquals("6", cell(row(p, R.id.listview_portfolio, 0), R.id.tvunits));
		JSONObject sold = new JSONObject(post("/stock_app/selling_history/", account(email)))
				.getJSONArray("sell_history").getJSONObject(0);
		assertEquals("4", sold.getString("qty"));
		assertEquals("2024-3-15", sold.getString("date"));

		Intent again = tap(p, R.id.listview_portfolio, 0);
		PortfolioDetailsOfSelection second = Robolectric.buildActivity(PortfolioDetailsOfSelection.class, again).setup().get();
		second.RemoveThisShare(null);
		returnTo(p, again, second);
		waitForTotals(p);
		assertEquals(0, portfolioOf(email).length());
		assertEquals(0, ((ListView) p.findViewById(R.id.listview_portfolio)).getAdapter().getCount());
		assertEquals("0.0", text(p, R.id.tvTotalWorth));
	}

	@Test
	public void historiesListTheTransactionsAndATappedRowOpensItsDetails() throws Exception {
		String email = register(new String[] {"ANLI", "8", "600"}, new String[] {"GDIC", "5", "700"});
		// Index 1 is GDIC, the second holding registered.
		JSONObject gdic = portfolioOf(email).getJSONObject(1);
		// After this edit the selling history holds exactly one entry, which is checked further
		// down.
		post("/stock_app/edit_portfolio/", account(email).put("unique_id", gdic.getString("_id")).put("symbol", "GDIC")
				.put("qty", "2").put("price", "710").put("date", "2024-2-1").put("tr_number", "S1").put("broker", "7").put("note", "part"));
		PortFolio p = login(email, false);

		PurchaseHistory bought = Robolectric.buildActivity(PurchaseHistory.class, menu(p, R.id.purchase_history)).setup().get();
		JSONArray buys = new JSONObject(post("/stock_app/buying_history/", account(email))).getJSONArray("buy_history");
		StandIn.waitFor(() -> ((ListView) bought.findViewById(R.id.lv_selling_history)).getAdapter().getCount() == buys.length());
		View r = row(bought, R.id.lv_selling_history, 1);
		assertEquals(buys.getJSONObject(1).getString("symbol"), cell(r, R.id.tv_symbol_of_transaction));
		assertEquals(buys.getJSONObject(1).getString("price"), cell(r, R.id.tv_price_of_purchase));
		assertEquals(buys.getJSONObject(1).getString("qty"), cell(r, R.id.tv_qty_of_purchase));
		// The date is shown without its time part.
		assertEquals("2024-1-5", cell(r, R.id.tv_date_of_trans));
		DetailsOfATransaction buy = Robolectric.buildActivity(DetailsOfATransaction.class, tap(bought, R.id.lv_selling_history, 1)).setup().get();
		assertEquals("GDIC", text(buy, R.id.tv_symbol));
		assertEquals("2024-1-5", text(buy, R.id.tv_transaction_date));
		// The buying-only section shows for a purchase and is hidden for a sale.
		assertEquals(View.VISIBLE, buy.findViewById(R.id.ll_only_for_buying).getVisibility());
		assertEquals(buys.getJSONObject(1).getString("type"), text(buy, R.id.tv_type_of_share));
		assertEquals(buys.getJSONObject(1).getString("investmentType"), text(buy, R.id.tv_type_of_investment));

		SellingHistory sold = Robolectric.buildActivity(SellingHistory.class, menu(p, R.id.sellingHistory)).setup().get();
		JSONObject sale = new JSONObject(post("/stock_app/selling_history/", account(email))).getJSONArray("sell_history").getJSONObject(0);
		StandIn.waitFor(() -> ((ListView) sold.findViewById(R.id.lv_selling_history)).getAdapter().getCount() == 1);
		assertEquals(sale.getString("price"), cell(row(sold, R.id.lv_selling_history, 0), R.id.tv_price_of_purchase));
		DetailsOfATransaction sell = Robolectric.buildActivity(DetailsOfATransaction.class, tap(sold, R.id.lv_selling_history, 0)).setup().get();
		assertEquals(sale.getString("tr_number"), text(sell, R.id.tv_transaction_number));
		assertEquals(sale.getString("qty"), text(sell, R.id.tv_quantity));
		assertEquals(sale.getString("note"), text(sell, R.id.tv_note));
		assertEquals(View.GONE, sell.findViewById(R.id.ll_only_for_buying).getVisibility());
	}

	// ---- rules ----

	@Test
	public void aSaleNeedsItsFieldsAndNoMoreSharesThanHeld() throws Exception {
		// 10 shares held, so 11 exceeds the holding and 10 sells it all.
		String email = register(new String[] {"TRHP", "10", "190"});
		PortFolio p = login(email, false);
		SellTheShareOf sale = openSale(p);
		View sharesWarning = sale.findViewById(R.id.tv_number_of_shares_warning);
		View priceWarning = sale.findViewById(R.id.tv_selling_price_warning);

		// Both fields are empty, so both warnings show.
		sale.SellTheShare(null);
		assertEquals(View.VISIBLE, sharesWarning.getVisibility());
		assertEquals(View.VISIBLE, priceWarning.getVisibility());

		// The price is fine, but 11 shares are more than held: only the share warning shows and no
		// dialog is created.
		type(sale, R.id.etNoOfSharesS, "11");
		type(sale, R.id.etBuyingPrices, "200");
		sale.SellTheShare(null);
		assertEquals(View.VISIBLE, sharesWarning.getVisibility());
		assertEquals(View.GONE, priceWarning.getVisibility());
		assertNull(sale.dialog);

		type(sale, R.id.etNoOfSharesS, "10");
		// A blank price counts as missing.
		type(sale, R.id.etBuyingPrices, " ");
		sale.SellTheShare(null);
		assertEquals(View.GONE, sharesWarning.getVisibility());
		assertEquals(View.VISIBLE, priceWarning.getVisibility());
		assertNull(sale.dialog);

		type(sale, R.id.etBuyingPrices, "200");
		// A valid sale of all 10 shares leaves no holdings.
		sale.SellTheShare(null);
		StandIn.waitFor(sale::isFinishing);
		assertEquals(0, portfolioOf(email).length());
	}

	private static void assertTotal(String expected, int colour, TextView shown) {
		// Checks both the shown text and its colour.
		assertEquals(expected, shown.getText().toString());
		assertEquals(colour, shown.getCurrentTextColor());
	}

	@Test
	public void portfolioTotalsSumEachHoldingsGainsAndShowTheirSign() throws Exception {
		// Prices with fractions make per-holding rounding matter; the sets are named for the sign
		// they should give, but every expected value is computed from live prices, so either sign
		// is checked.
		String[][] gaining = {{"SGCB", "7", "500.3"}, {"KNCB", "13", "300.7"}, {"JKTL", "3", "2350"}};
		String[][] losing = {{"KNCB", "13", "300.7"}, {"MCPL", "2", "1100.25"}};
		for (String[][] holdings : new String[][][] {gaining, losing}) {
			PortFolio p = login(register(holdings), false);
			double invested = 0, today = 0, overall = 0, worth = 0;
			for (String[] h : holdings) {
				JSONObject ltp = ltpOf(h[0]);
				double live = ltp.getDouble("live_trade_price"), qty = Double.parseDouble(h[1]), price = Double.parseDouble(h[2]);
				// Each holding's gains and worth are rounded before summing, while the investment
				// is not. E.g. 7 shares bought at 500.3 with live 510 give an overall gain of
				// round(67.9) = 68.
				today += Math.round((live - ltp.getDouble("last_trade_price")) * qty);
				overall += Math.round((live - price) * qty);
				worth += Math.round(qty * live);
				invested += price * qty;
			}
			// String.valueOf(double) gives the double's own form, e.g. "3502.1" or "0.0".
			assertEquals(String.valueOf(invested), text(p, R.id.tvTotalInvestment));
			assertEquals(String.valueOf(worth), text(p, R.id.tvTotalWorth));
			// A negative total gets ▼ in red; zero or more gets ▲ in green.
			assertTotal(today + (today < 0 ? "\u25BC" : "\u25B2"), today < 0 ? Color.RED : GREEN, (TextView) p.findViewById(R.id.tvTodaysProfit));
			assertTotal(overall + (overall < 0 ? "\u25BC" : "\u25B2"), overall < 0 ? Color.RED : GREEN, (TextView) p.findViewById(R.id.tvOverallProfit));
			for (int i = 0; i < holdings.length; i++) {
				TextView gain = (TextView) row(p, R.id.listview_portfolio, i).findViewById(R.id.tvOverallGain);
				long g = Math.round((ltpOf(holdings[i][0]).getDouble("live_trade_price") - Double.parseDouble(holdings[i][2])) * Double.parseDouble(holdings[i][1]));
				// Per row, a zero gain gets no arrow and black text, unlike the totals.
				assertTotal(g + (g < 0 ? "\u25BC" : g > 0 ? "\u25B2" : ""), g < 0 ? Color.RED : g > 0 ? GREEN : Color.BLACK, gain);
			}
		}
	}
}

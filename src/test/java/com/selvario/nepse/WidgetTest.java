/*
 * Robolectric tests that drive the app's two home-screen widgets and its widget company picker
 * against a local server whose base address StandIn.start() gives before each test. Expected
 * values come from that same server, through JSONFeedReader or a direct POST to get_ltp. They are
 * compared with the rows the app stored through NepseSingleton's database helper and with the text
 * the widget views show. chooseCompanies walks the picking flow from StartingPlace to
 * SelectCompaniesForWidget and returns the server's prices, and later checks in a test rely on the
 * rows it leaves stored. Other tests call dealWithResults directly with hand-made JSON to pin down
 * the stored fields and the percent-change text.
 */
package com.selvario.nepse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	/**
	 * Base URL from StandIn.start(); every request path in these tests is appended to it.
	 */
	private String server;
	private Application app;
	/**
	 * Shadow of the widget manager, used to create widgets and to read each widget's current view.
	 */
	private ShadowAppWidgetManager host;

	@Before
	public void startStandIn() {
		server = StandIn.start();
		app = RuntimeEnvironment.getApplication();
		host = shadowOf(AppWidgetManager.getInstance(app));
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * The tests compare these rows index by index with the server's answers, so they rely on the
	 * stored order following the answer's order.
	 */
	private static JSONArray stored() {
		return NepseSingleton.getDatabaseHelper().getWidgetValues();
	}

	/** The stand-in's get_ltp answer for these symbols, posted as the app posts them. */
	private JSONArray prices(List<String> symbols) throws Exception {
		// The body is an object whose stocks field holds the symbol array as a string, e.g.
		// {"stocks":"[\"A\",\"B\"]"}, not as a nested array.
		HttpURLConnection post = (HttpURLConnection) new URL(server + "/stock_app/get_ltp/").openConnection();
		post.setRequestMethod("POST");
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			out.write(new JSONObject().put("stocks", new JSONArray(symbols).toString()).toString().getBytes(StandardCharsets.UTF_8));
		}
		return new JSONArray(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** From the home screen's "Widget Companies": for each filter ticks all it leaves, then "done"; answers their prices. */
	private JSONArray chooseCompanies(String... filters) throws Exception {
		StartingPlace home = Robolectric.buildActivity(StartingPlace.class).setup().get();
		final SharedPreferences listed = app.getSharedPreferences("listedCompanies", 0);
		// Waits until the home screen has saved the listed companies, since the picker's list is
		// then checked against the server's full listing.
		StandIn.waitFor(() -> listed.contains("listedCompanies"));
		home.selectCompanies(null);
		// The picker is built from the intent that selectCompanies started, so the test follows
		// the same path as a tap on the home screen.
		SelectCompaniesForWidget select = Robolectric.buildActivity(SelectCompaniesForWidget.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		final ListView list = (ListView) select.findViewById(R.id.lv_history);
		JSONArray companies = new JSONArray(JSONFeedReader.readJSONFeed(server + "/stock_app/listed_companies"));
		assertEquals(companies.length(), list.getCount());
		for (int i = 0; i < companies.length(); i++) {
			JSONObject company = companies.getJSONObject(i);
			// Each row reads "name  :  symbol", with two spaces on either side of the colon.
			// Trimming drops any padding around the row.
			assertEquals(company.getString("name") + "  :  " + company.getString("symbol"), ((String) list.getItemAtPosition(i)).trim());
		}

		List<String> symbols = new ArrayList<>();
		for (String filter : filters) {
			select.filteringEditText.setText(filter);
			// The wait holds until the list has shrunk below the full count and its first row
			// contains the filter. The extra 100 ms idle then lets pending main-looper work finish
			// before any row is clicked.
			StandIn.waitFor(() -> list.getCount() < companies.length() && ((String) list.getItemAtPosition(0)).toLowerCase().contains(filter));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			int before = symbols.size();
			for (int i = 0; i < list.getCount(); i++) {
				String row = (String) list.getItemAtPosition(i);
				assertTrue(row.toLowerCase().contains(filter));
				shadowOf(list).performItemClick(i);
				// The separator "  :  " is 5 characters, so the symbol is the rest of the row;
				// e.g. "Some Hydro  :  SH" gives "SH".
				symbols.add(row.substring(row.indexOf("  :  ") + 5));
			}
			// Only this filter's new ticks are compared with the checked count. Each filter must
			// match at least two companies, so a single match fails the test.
			assertEquals(symbols.size() - before, list.getCheckedItemCount());
			assertTrue(symbols.size() - before > 1);
		}
		select.doneSelecting(null);
		// Expected prices are fetched from the server for the same symbols, in the order they were
		// ticked.
		final JSONArray prices = prices(symbols);
		assertEquals(symbols.size(), prices.length());
		// Storage is detected by the first priced symbol appearing in the stored rows. The waiting
		// dialog must already be gone at that point.
		StandIn.waitFor(() -> stored().toString().contains(prices.getJSONObject(0).getString("stock")));
		assertFalse(select.dialog.isShowing());
		return prices;
	}

	@Test
	public void theIndexWidgetShowsTheIndexAndATapAsksForAnUpdateAgain() throws Exception {
		// Creating the widget must start UpdateWidgetService for exactly this id. Robolectric only
		// records that start, so the service is then run by hand.
		final int id = host.createWidget(NEPSEWidgetProvider.class, R.layout.widget);
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(UpdateWidgetService.class.getName(), start.getComponent().getClassName());
		assertArrayEquals(new int[] {id}, start.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
		Robolectric.buildService(UpdateWidgetService.class, start).create().startCommand(0, 1);

		// The second cell of the nepse answer's data array is the current index value, in the same
		// text the widget must show.
		final String current = new JSONObject(JSONFeedReader.readJSONFeed(server + "/stock_app/nepse")).getJSONArray("data").getString(1);
		StandIn.waitFor(() -> current.equals(text(host.getViewFor(id), R.id.widget_nepse_current)));

		// A tap on the value must start the update service again for the same id. Idling the main
		// looper runs the work the click posts before the started service is read.
		host.getViewFor(id).findViewById(R.id.widget_nepse_current).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent again = shadowOf(app).getNextStartedService();
		assertEquals(UpdateWidgetService.class.getName(), again.getComponent().getClassName());
		assertArrayEquals(new int[] {id}, again.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
	}

	@Test
	public void companiesTickedUnderEachFilterArePostedAndStoredWithTheirPrices() throws Exception {
		// Two filters, so the stored rows come from more than one pass. Each row's ltp must hold
		// the live price, and its openingPrice the last trade price.
		JSONArray prices = chooseCompanies("hydro", "bank");
		JSONArray rows = stored();
		assertEquals(prices.length(), rows.length());
		for (int i = 0; i < prices.length(); i++) {
			assertEquals(prices.getJSONObject(i).getString("stock"), rows.getJSONObject(i).getString("stock"));
			assertEquals(prices.getJSONObject(i).getString("live_trade_price"), rows.getJSONObject(i).getString("ltp"));
			assertEquals(prices.getJSONObject(i).getString("last_trade_price"), rows.getJSONObject(i).getString("openingPrice"));
		}
	}

	@Test
	public void theCompanyListWidgetShowsTheStoredCompaniesAndItsUpdateButtonRefreshesIt() throws Exception {
		chooseCompanies("hydro");
		// a host that builds the views anew on each update, so the list's adapter is set up
		host.setAlwaysRecreateViewsDuringUpdate(true);
		int id = host.createWidget(WidgetProvider.class, R.layout.widget_layout);
		assertRowsShowTheStoredCompanies(id);

		// A second choice replaces the stored companies, and the update button must make the
		// existing widget show the new rows.
		chooseCompanies("bank");
		host.getViewFor(id).findViewById(R.id.btnUpdate).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// the update goes to this provider alone
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(WidgetProvider.class.getName(), sent.get(sent.size() - 1).getComponent().getClassName());
		assertRowsShowTheStoredCompanies(id);
	}

	/** Each stored company's row, its change to two decimals. */
	private void assertRowsShowTheStoredCompanies(int id) throws Exception {
		ListView list = (ListView) host.getViewFor(id).findViewById(R.id.listViewWidget);
		JSONArray rows = stored();
		assertEquals(rows.length(), list.getAdapter().getCount());
		for (int i = 0; i < rows.length(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			String change = rows.getJSONObject(i).getString("percentChange");
			assertEquals(rows.getJSONObject(i).getString("stock"), text(row, R.id.tv_widget_stock));
			assertEquals(rows.getJSONObject(i).getString("ltp"), text(row, R.id.tv_widget_ltp));
			// The change cell must show the stored value rounded half-up to two decimals; e.g.
			// "5.0" shows "5.00" and "1.005" shows "1.01". The first argument only labels a
			// failure.
			assertEquals(change, new BigDecimal(change).setScale(2, RoundingMode.HALF_UP).toPlainString(), text(row, R.id.tv_widget_change));
		}
	}

	@Test
	public void withNoCompaniesStoredYetThePickerOpensEmptyAndItsWaitingDialogGoesWithIt() throws Exception {
		// Opened with no companies stored, so the list is empty. Finishing and then destroying the
		// activity must not leave its dialog showing.
		ActivityController<SelectCompaniesForWidget> picker = Robolectric.buildActivity(SelectCompaniesForWidget.class).setup();
		assertEquals(0, ((ListView) picker.get().findViewById(R.id.lv_history)).getCount());
		picker.get().doneSelecting(null);
		picker.pause().stop().destroy();
		assertFalse(picker.get().dialog.isShowing());
	}

	@Test
	public void thePercentChangeIsTakenFromTheLivePriceAndIsADashWithoutOne() throws Exception {
		SelectCompaniesForWidget select = Robolectric.buildActivity(SelectCompaniesForWidget.class).get();
		// Traced: UP gives (210-200)/200*100 = 5.0 and DOWN gives (190-200)/200*100 = -5.0. NONE
		// has no live price, so its change is "-", its ltp is empty and its last price becomes
		// openingPrice.
		select.dealWithResults(new JSONObject("{data:[{stock:UP,last_trade_price:200,live_trade_price:210},"
				+ "{stock:NONE,last_trade_price:150},{stock:DOWN,last_trade_price:200,live_trade_price:190}]}"));
		JSONArray rows = stored();
		assertEquals("5.0", rows.getJSONObject(0).getString("percentChange"));
		assertEquals("-", rows.getJSONObject(1).getString("percentChange"));
		assertEquals("", rows.getJSONObject(1).getString("ltp"));
		assertEquals("150", rows.getJSONObject(1).getString("openingPrice"));
		assertEquals("-5.0", rows.getJSONObject(2).getString("percentChange"));

		host.setAlwaysRecreateViewsDuringUpdate(true);
		ListView list = (ListView) host.getViewFor(host.createWidget(WidgetProvider.class, R.layout.widget_layout))
				.findViewById(R.id.listViewWidget);
		// Numeric changes are shown with two decimals, while "-" passes through unchanged.
		String[] shown = {"5.00", "-", "-5.00"};
		for (int i = 0; i < shown.length; i++) {
			assertEquals(shown[i], text(list.getAdapter().getView(i, null, list), R.id.tv_widget_change));
		}
	}

	@Test
	public void eachAnswerReplacesTheStoredCompaniesAndAFailedOneKeepsThem() throws Exception {
		SelectCompaniesForWidget select = Robolectric.buildActivity(SelectCompaniesForWidget.class).get();
		// Each data array replaces all stored rows. An answer without data, such as status
		// "failed", leaves the rows as they were, while an empty data array clears them.
		select.dealWithResults(new JSONObject("{data:[{stock:ONE,last_trade_price:100},{stock:TWO,last_trade_price:100}]}"));
		assertEquals(2, stored().length());
		select.dealWithResults(new JSONObject("{data:[{stock:THREE,last_trade_price:100}]}"));
		assertEquals(1, stored().length());
		assertEquals("THREE", stored().getJSONObject(0).getString("stock"));
		select.dealWithResults(new JSONObject().put("status", "failed"));
		assertEquals("THREE", stored().getJSONObject(0).getString("stock"));
		select.dealWithResults(new JSONObject().put("data", new JSONArray()));
		assertEquals(0, stored().length());
	}
}

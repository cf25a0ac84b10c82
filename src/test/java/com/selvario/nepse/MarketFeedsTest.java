/*
 * Opens each market screen from the home screen's buttons, waits for its background fetches, and
 * compares what its lists and text views show with the same feeds read directly through
 * JSONFeedReader from the address StandIn.start gives. Most screen tests then use the refresh menu
 * item and finally go offline to check that a newly opened screen repeats its last data from the
 * local cache. Helpers rebuild the expected rows from the raw JSON, including the arrow and colour
 * rules. Later tests drive the row adapters directly and cover failed fetches, empty caches and
 * screens closed while fetching.
 */
package com.selvario.nepse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketFeedsTest {

	/**
	 * The colour of rising values in the adapters, compared with the cells' text colours.
	 */
	private static final int GREEN = Color.argb(255, 0, 130, 0);
	/**
	 * The toast some screens show when opened offline, compared verbatim.
	 */
	private static final String OFFLINE = "No internet connection available, please try again later";

	private String server;

	@Before
	public void startStandIn() {
		server = StandIn.start();
	}

	// ---- helpers ----

	private static Button button(View view, String label) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(label)) {
			return (Button) view;
		}
		// The ViewGroup test sits in the loop condition, so a leaf view ends the loop at once and
		// null is answered.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Button found = button(((ViewGroup) view).getChildAt(i), label);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps the home screen's button and opens the screen it starts. */
	private static <T extends Activity> T open(String label, Class<T> screen) {
		// A fresh home screen each time, so only this click's intent is queued.
		StartingPlace home = Robolectric.buildActivity(StartingPlace.class).setup().get();
		button(home.getWindow().getDecorView(), label).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The refresh menu item: the screen shows "Refreshing" and fetches again. */
	private static void refresh(Activity screen, Callable<Boolean> done) {
		// Fails the test unless the screen handles the refresh item.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		assertEquals("Refreshing", ShadowToast.getTextOfLatestToast());
		StandIn.waitFor(done);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static TextView cell(View row, int id) {
		return (TextView) row.findViewById(id);
	}

	/** Each row's texts in the given cells. */
	private static List<List<String>> rows(ListView list, int... ids) {
		List<List<String>> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter inflate a new row for each position, so no row
			// carries state from another.
			View row = list.getAdapter().getView(i, null, list);
			List<String> cells = new ArrayList<>();
			for (int id : ids) {
				cells.add(cell(row, id).getText().toString());
			}
			out.add(cells);
		}
		return out;
	}

	private static ListView list(Activity screen, int id) {
		return (ListView) screen.findViewById(id);
	}

	private JSONObject feed(String path) throws Exception {
		// The same feed the screen fetched, read again to build the expected values.
		return new JSONObject(JSONFeedReader.readJSONFeed(server + path));
	}

	private static String arrow(String change) {
		// "-2.10" gives the down arrow, exactly "0" gives none, and any other value, "0.00"
		// included, gives the up arrow.
		return change.contains("-") ? "\u25BC" : change.equals("0") ? "" : "\u25B2";
	}

	private static int colour(String change) {
		// The same three cases as arrow: red, black, then GREEN.
		return change.contains("-") ? Color.RED : change.equals("0") ? Color.BLACK : GREEN;
	}

	/** [symbol, price, change] rows of a top list, as its list shows them. */
	private static List<List<String>> tops(JSONObject answer) throws Exception {
		List<List<String>> out = new ArrayList<>();
		JSONArray data = answer.getJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			// Columns 0 to 2 of each data row, in TOP_CELLS order: the stock id, open and ltp
			// cells.
			out.add(Arrays.asList(data.getJSONArray(i).getString(0), data.getJSONArray(i).getString(1), data.getJSONArray(i).getString(2)));
		}
		return out;
	}

	/** [name, value, change and arrow, percent] rows of the status and sub-indices lists. */
	private static List<List<String>> statuses(JSONObject answer) throws Exception {
		List<List<String>> out = new ArrayList<>();
		JSONArray data = answer.getJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			JSONArray r = data.getJSONArray(i);
			// The change in column 2 takes the arrow chosen by the percent in column 3; for
			// example ["S","1","1.5","-0.3"] expects 1.5 followed by the down arrow.
			out.add(Arrays.asList(r.getString(0), r.getString(1), r.getString(2) + arrow(r.getString(3)), r.getString(3)));
		}
		return out;
	}

	/**
	 * The cell order of four-column rows; TOP_CELLS leaves out the change cell.
	 */
	private static final int[] CELLS = {R.id.nepse_live_stock_id, R.id.nepse_live_open, R.id.nepse_live_change, R.id.nepse_live_ltp};
	private static final int[] TOP_CELLS = {R.id.nepse_live_stock_id, R.id.nepse_live_open, R.id.nepse_live_ltp};

	// ---- jobs ----

	@Test
	public void liveTradingShowsTheListAndIndexRefreshesOpensAStockAndOfflineTheCache() throws Exception {
		final NepseStartingPlace live = open("Live Trading", NepseStartingPlace.class);
		final ListView list = list(live, R.id.listview_live);
		// Waits for rows and for the date, which come from separate feeds.
		StandIn.waitFor(() -> list.getCount() > 0 && text(live, R.id.nepse_date_live).length() > 0);
		JSONArray stocks = new JSONArray(JSONFeedReader.readJSONFeed(server + "/stock_app/live/"));
		JSONObject index = feed("/stock_app/nepse");
		List<List<String>> expected = new ArrayList<>();
		for (int i = 0; i < stocks.length(); i++) {
			JSONObject s = stocks.getJSONObject(i);
			JSONArray d = s.getJSONArray("data");
			// For data ["10","5","-2","9"] the row shows the stock, 9 in open, -2 with the down
			// arrow in change, and 10 in ltp.
			expected.add(Arrays.asList(s.getString("stock"), d.getString(3), d.getString(2) + arrow(d.getString(2)), d.getString(0)));
			View row = list.getAdapter().getView(i, null, list);
			// Both change and last price take the colour of the point change.
			assertEquals(colour(d.getString(2)), cell(row, R.id.nepse_live_change).getCurrentTextColor());
			assertEquals(colour(d.getString(2)), cell(row, R.id.nepse_live_ltp).getCurrentTextColor());
		}
		assertEquals(expected, rows(list, CELLS));
		JSONArray d = index.getJSONArray("data");
		// The percentage gets a % sign before its own arrow; status and date come from the
		// top-level keys, with the date in parentheses.
		List<String> summary = Arrays.asList(d.getString(0), d.getString(1), d.getString(2) + arrow(d.getString(2)),
				d.getString(3) + "%" + arrow(d.getString(3)), index.getString("status"), "(" + index.getString("date") + ")");
		final int[] summaryIds = {R.id.nepse_index, R.id.nepse_current, R.id.nepse_point_change, R.id.nepse_percentage_change,
				R.id.nepse_current_market_status, R.id.nepse_date_live};
		List<String> shown = new ArrayList<>();
		for (int id : summaryIds) {
			shown.add(text(live, id));
		}
		assertEquals(summary, shown);
		// The current value's colour follows the point change, not the percentage.
		assertEquals(colour(d.getString(2)), ((TextView) live.findViewById(R.id.nepse_current)).getCurrentTextColor());
		// no live ad stored: no ad shows
		assertEquals(View.GONE, live.findViewById(R.id.imgViewLiveAd).getVisibility());

		// Waits until the list is back to full length and the index text is filled.
		refresh(live, () -> list.getCount() == expected.size() && text(live, R.id.nepse_current).trim().length() > 0);
		assertEquals(expected, rows(list, CELLS));
		assertEquals(d.getString(1), text(live, R.id.nepse_current));

		// Clicking the third row opens the detail screen for the feed's third stock.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		Intent detail = shadowOf(live).getNextStartedActivity();
		assertEquals(StockDetailScreen.class.getName(), detail.getComponent().getClassName());
		assertEquals(stocks.getJSONObject(2).getString("stock"), detail.getStringExtra("stock"));

		StandIn.offline();
		NepseStartingPlace offline = open("Live Trading", NepseStartingPlace.class);
		// Offline, the new screen shows the same rows and summary from the cache the online visit
		// filled.
		assertEquals(expected, rows(list(offline, R.id.listview_live), CELLS));
		List<String> cached = new ArrayList<>();
		for (int id : summaryIds) {
			cached.add(text(offline, id));
		}
		assertEquals(summary, cached);
	}

	@Test
	public void topPlayersShowEachFeedInItsOwnListRefreshAndOfflineTheCache() throws Exception {
		final TurnOvers top = open("Top Players", TurnOvers.class);
		final ListView gainers = list(top, R.id.listview_live), losers = list(top, R.id.listview_top_loosers),
				turnovers = list(top, R.id.listview_top_turnovers);
		// Loaded only when all three lists have rows.
		Callable<Boolean> loaded = () -> gainers.getCount() > 0 && losers.getCount() > 0 && turnovers.getCount() > 0;
		StandIn.waitFor(loaded);
		JSONObject turnoverFeed = feed("/stock_app/top_turnovers/");
		List<List<String>> g = tops(feed("/stock_app/top_gainers/")), l = tops(feed("/stock_app/top_losers/")), t = tops(turnoverFeed);
		assertEquals(g, rows(gainers, TOP_CELLS));
		assertEquals(l, rows(losers, TOP_CELLS));
		assertEquals(t, rows(turnovers, TOP_CELLS));
		// The date line comes from the turnover feed.
		assertEquals("As of " + turnoverFeed.getString("date"), text(top, R.id.tv_date_top_players));

		refresh(top, loaded);
		assertEquals(g, rows(gainers, TOP_CELLS));
		assertEquals(l, rows(losers, TOP_CELLS));
		assertEquals(t, rows(turnovers, TOP_CELLS));

		StandIn.offline();
		TurnOvers offline = open("Top Players", TurnOvers.class);
		// Opening offline toasts, yet the cached lists and date still show.
		assertEquals(OFFLINE, ShadowToast.getTextOfLatestToast());
		assertEquals(g, rows(list(offline, R.id.listview_live), TOP_CELLS));
		assertEquals(l, rows(list(offline, R.id.listview_top_loosers), TOP_CELLS));
		assertEquals(t, rows(list(offline, R.id.listview_top_turnovers), TOP_CELLS));
		assertEquals("As of " + turnoverFeed.getString("date"), text(offline, R.id.tv_date_top_players));
	}

	private static final int[] TOTALS = {R.id.tvTotalTransactions, R.id.tvTotalScriptTraded, R.id.tvTotalTurnOver,
			R.id.tvTotalTradedShares, R.id.tvFloatedMarketCapitalized, R.id.tvTotalMarketCapital, R.id.tv_date_market_info};

	private static List<String> texts(Activity screen, int... ids) {
		List<String> out = new ArrayList<>();
		for (int id : ids) {
			out.add(text(screen, id));
		}
		return out;
	}

	@Test
	public void marketSummaryShowsTheTotalsAndGraphRefreshesAndOfflineTheCache() throws Exception {
		// the graph is kept on external storage, so it must be there
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final MarketInformation market = open("Market Summary", MarketInformation.class);
		final ImageView graph = (ImageView) market.findViewById(R.id.imageViewThatPicture);
		// Waits for both the graph image and the totals text.
		StandIn.waitFor(() -> graph.getDrawable() != null && text(market, R.id.tvTotalMarketCapital).trim().length() > 0);
		JSONObject answer = feed("/stock_app/summary/");
		JSONObject d = answer.getJSONObject("data");
		// Each total in TOTALS order, then the date in parentheses after "As of".
		List<String> expected = Arrays.asList(d.getString("total_transactions"), d.getString("total_scrips_traded"),
				d.getString("total_turnover"), d.getString("total_traded_shares"), d.getString("floated_market_capitalization"),
				d.getString("total_market_capitalization"), "(As of " + answer.getString("date") + ")");
		assertEquals(expected, texts(market, TOTALS));
		// A positive width shows that a decoded image was set.
		assertTrue(graph.getDrawable().getIntrinsicWidth() > 0);

		refresh(market, () -> text(market, R.id.tvTotalMarketCapital).trim().length() > 0);
		assertEquals(expected, texts(market, TOTALS));

		StandIn.offline();
		MarketInformation offline = open("Market Summary", MarketInformation.class);
		assertEquals(expected, texts(offline, TOTALS));
		Drawable lastGraph = ((ImageView) offline.findViewById(R.id.imageViewThatPicture)).getDrawable();
		// The cached graph has the same width as the online one, so the stored image is what
		// shows.
		assertTrue(lastGraph != null && lastGraph.getIntrinsicWidth() == graph.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void liveTradingShowsTheFirstLiveAdTheSplashStoredAndATapOpensItsLink() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The preferences the wait below searches for the second ad's link key.
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("nepsePrefs", Context.MODE_PRIVATE);
		JSONArray ads = feed("/stock_app/get_ads/live/0").getJSONArray("images");
		// The feed must offer two ads, so showing the first one is a real choice between them.
		assertEquals(2, ads.length());
		Robolectric.setupActivity(SplashScreenForShare.class);
		// Ends once a key made of the second ad's name plus "Link" is stored.
		StandIn.waitFor(() -> prefs.contains(ads.getJSONObject(1).getString("name") + "Link"));

		NepseStartingPlace live = open("Live Trading", NepseStartingPlace.class);
		ImageView ad = (ImageView) live.findViewById(R.id.imgViewLiveAd);
		assertEquals(View.VISIBLE, ad.getVisibility());
		// The first ad's file as stored under nepse_data/live on external storage.
		Bitmap first = BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory(),
				"nepse_data/live/" + ads.getJSONObject(0).getString("name")).getPath());
		// The shown bitmap's top-left pixel must match that of the first ad's file.
		assertEquals(first.getPixel(0, 0), ((BitmapDrawable) ad.getDrawable()).getBitmap().getPixel(0, 0));
		assertTrue(ad.performClick());
		Intent opened = shadowOf(live).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		// A tap views the first ad's link.
		assertEquals(ads.getJSONObject(0).getString("link"), opened.getDataString());
	}

	@Test
	public void statusAndSubIndicesShowBothListsRefreshAndOfflineTheCache() throws Exception {
		final StatusAndIndices screen = open("Status and Indices", StatusAndIndices.class);
		final ListView statuses = list(screen, R.id.listview_statuses), indices = list(screen, R.id.listview_indices);
		Callable<Boolean> loaded = () -> statuses.getCount() > 0 && indices.getCount() > 0;
		StandIn.waitFor(loaded);
		JSONObject statusFeed = feed("/stock_app/status/"), indexFeed = feed("/stock_app/subindices/");
		List<List<String>> s = statuses(statusFeed), i = statuses(indexFeed);
		// Both lists use the four-cell order.
		assertEquals(s, rows(statuses, CELLS));
		assertEquals(i, rows(indices, CELLS));
		assertEquals("As of " + statusFeed.getString("date"), text(screen, R.id.tv_date_top_status));
		for (int r = 0; r < i.size(); r++) {
			View row = indices.getAdapter().getView(r, null, indices);
			// Index rows colour change and open by the percent in column 3, the rule the adapter
			// test below shows for status rows.
			assertEquals(colour(i.get(r).get(3)), cell(row, R.id.nepse_live_change).getCurrentTextColor());
			assertEquals(colour(i.get(r).get(3)), cell(row, R.id.nepse_live_open).getCurrentTextColor());
		}

		refresh(screen, loaded);
		assertEquals(s, rows(statuses, CELLS));
		assertEquals(i, rows(indices, CELLS));

		StandIn.offline();
		StatusAndIndices offline = open("Status and Indices", StatusAndIndices.class);
		assertEquals(s, rows(list(offline, R.id.listview_statuses), CELLS));
		assertEquals(i, rows(list(offline, R.id.listview_indices), CELLS));
	}

	private static final int[] METALS = {R.id.tvGold, R.id.tvHallmarkgold, R.id.tvSilver, R.id.tvTejabiGoldTola,
			R.id.tvHallMarkGoldTola, R.id.tvSilverTola, R.id.tv_date_gold};
	private static final int[] FUELS = {R.id.tvPetrol, R.id.tvDiesel, R.id.tvLPgas, R.id.tvKerosine, R.id.tvTubinfuelJetA1,
			R.id.tvTubinfuel};

	private static String tola(String tenGrams) {
		// "1000" gives 1166.38038, rounded to 1166 and printed as the float "1166.0".
		return (float) Math.round(Double.parseDouble(tenGrams) * 1.16638038) + "";
	}

	@Test
	public void goldSilverAndFuelShowPricesAndTolaFiguresRefreshAndOfflineTheCache() throws Exception {
		final GoldSilverFuel screen = open("Gold, Silver and Fuel", GoldSilverFuel.class);
		Callable<Boolean> loaded = () -> text(screen, R.id.tvSilverTola).trim().length() > 0
				&& text(screen, R.id.tvTubinfuel).trim().length() > 0;
		StandIn.waitFor(loaded);
		JSONObject b = new JSONArray(JSONFeedReader.readJSONFeed(server + "/stock_app/bullion/")).getJSONObject(0);
		JSONObject f = new JSONArray(JSONFeedReader.readJSONFeed(server + "/stock_app/fuel/")).getJSONObject(0);
		// The three prices, then the tola figures worked from those same prices, then the date.
		List<String> metals = Arrays.asList(b.getString("TEJABI GOLD"), b.getString("HALLMARK GOLD"), b.getString("SILVER"),
				tola(b.getString("TEJABI GOLD")), tola(b.getString("HALLMARK GOLD")), tola(b.getString("SILVER")), "As of " + b.getString("date"));
		// The fuel feed's keys are labels, colons included.
		List<String> fuels = Arrays.asList(f.getString("Petrol(MS):"), f.getString("Diesel(HSD):"), f.getString("LP Gas:"),
				f.getString("Kerosene(SKO):"), f.getString("Aviation Turbine Fuel(Jet A-1):"), f.getString("Aviation Turbine Fuel:"));
		assertEquals(metals, texts(screen, METALS));
		assertEquals(fuels, texts(screen, FUELS));

		refresh(screen, loaded);
		assertEquals(metals, texts(screen, METALS));
		assertEquals(fuels, texts(screen, FUELS));

		StandIn.offline();
		GoldSilverFuel offline = open("Gold, Silver and Fuel", GoldSilverFuel.class);
		assertEquals(metals, texts(offline, METALS));
		assertEquals(fuels, texts(offline, FUELS));
	}

	@Test
	public void exchangeRatesShowTheRatesAndDateRefreshAndOfflineTheCache() throws Exception {
		final ExchangeRates screen = open("Exchange Rates", ExchangeRates.class);
		final ListView rates = list(screen, R.id.listview_currency);
		StandIn.waitFor(() -> rates.getCount() > 0);
		JSONObject answer = feed("/stock_app/exchange_rates_new");
		JSONArray data = answer.getJSONArray("data");
		List<List<String>> expected = new ArrayList<>();
		for (int i = 0; i < data.length(); i++) {
			JSONObject r = data.getJSONObject(i);
			// optString puts a single space where a rate has no selling value.
			expected.add(Arrays.asList(r.getString("currency"), r.getString("unit"), r.optString("selling", " "), r.getString("buying")));
		}
		// The feed must hold such a row, so the blank case is exercised.
		assertTrue(expected.toString(), expected.stream().anyMatch(r -> r.get(2).equals(" ")));
		assertEquals(expected, rows(rates, CELLS));
		assertEquals("As of " + answer.getString("date"), text(screen, R.id.tv_date_exchange_rates));

		// Waits until the list is back to the feed's length.
		refresh(screen, () -> rates.getCount() == expected.size());
		assertEquals(expected, rows(rates, CELLS));

		StandIn.offline();
		ExchangeRates offline = open("Exchange Rates", ExchangeRates.class);
		assertEquals(expected, rows(list(offline, R.id.listview_currency), CELLS));
		assertEquals("As of " + answer.getString("date"), text(offline, R.id.tv_date_exchange_rates));
	}

	// ---- rules ----

	private static JSONObject live(String change) throws Exception {
		// A live row whose data are ["10","5",change,"9"].
		return new JSONObject().put("stock", "X").put("data", new JSONArray().put("10").put("5").put(change).put("9"));
	}

	private static JSONObject status(String change, String percent) throws Exception {
		return new JSONObject().put("sector", "S").put("test2", "1").put("test3", change).put("test4", percent);
	}

	private static int background(View row) {
		// Throws ClassCastException unless the row's background is a plain colour.
		return ((ColorDrawable) row.getBackground()).getColor();
	}

	@Test
	public void adaptersSignColourAndStripeRulesHoldOnRecycledRows() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		// live rows: "-" is red with a down arrow, exactly "0" black and bare, anything else ("0.00" too) green with an up arrow
		NepseLiveInfoAdapter live = new NepseLiveInfoAdapter(context, R.layout.nepse_live,
				new ArrayList<>(Arrays.asList(live("-2.10"), live("0"), live("0.00"))));
		View row = live.getView(0, null, null);
		assertEquals("-2.10\u25BC", cell(row, R.id.nepse_live_change).getText().toString());
		assertEquals(Color.RED, cell(row, R.id.nepse_live_open).getCurrentTextColor());
		// The reused row is answered back, so the rules must reset the red that row 0 left.
		assertEquals(row, live.getView(1, row, null));
		assertEquals("0", cell(row, R.id.nepse_live_change).getText().toString());
		for (int id : new int[] {R.id.nepse_live_open, R.id.nepse_live_ltp, R.id.nepse_live_change}) {
			assertEquals(Color.BLACK, cell(row, id).getCurrentTextColor());
		}
		live.getView(2, row, null);
		assertEquals("0.00\u25B2", cell(row, R.id.nepse_live_change).getText().toString());
		assertEquals(GREEN, cell(row, R.id.nepse_live_ltp).getCurrentTextColor());

		// status rows show the point change but take sign and colour from the percent
		StatusAndIndicesAdapter status = new StatusAndIndicesAdapter(context, R.layout.nepse_live,
				new ArrayList<>(Arrays.asList(status("1.5", "-0.3"), status("-4", "0"), status("-0.2", "1"))));
		row = status.getView(0, null, null);
		// The point change 1.5 gets the down arrow because the percent -0.3 is negative.
		assertEquals("1.5\u25BC", cell(row, R.id.nepse_live_change).getText().toString());
		assertEquals(Color.RED, cell(row, R.id.nepse_live_change).getCurrentTextColor());
		status.getView(1, row, null);
		// A bare -4, in black, because the percent is exactly "0".
		assertEquals("-4", cell(row, R.id.nepse_live_change).getText().toString());
		assertEquals(Color.BLACK, cell(row, R.id.nepse_live_ltp).getCurrentTextColor());
		status.getView(2, row, null);
		// The up arrow and GREEN come from the percent 1, though the point change is negative.
		assertEquals("-0.2\u25B2", cell(row, R.id.nepse_live_change).getText().toString());
		assertEquals(GREEN, cell(row, R.id.nepse_live_open).getCurrentTextColor());

		// striped rows: even rows tinted, odd rows white, also when a row is reused
		JSONObject any = new JSONObject().put("symbol", "A").put("lastPrice", "1").put("change", "2")
				.put("currency", "C").put("unit", "1").put("buying", "2").put("selling", "3");
		// The status adapter from above plus two adapters given the same object twice, which holds
		// the keys both of them read.
		List<ArrayAdapter<JSONObject>> striped = Arrays.asList(status,
				new TopFiveAdapter(context, R.layout.row_top_players, new ArrayList<>(Arrays.asList(any, any))),
				new ExchangeRatesAdapter(context, R.layout.nepse_live, new ArrayList<>(Arrays.asList(any, any))));
		for (ArrayAdapter<JSONObject> adapter : striped) {
			row = adapter.getView(0, null, null);
			assertEquals(Color.argb(10, 50, 50, 90), background(row));
			// Reusing row 0's view for row 1 turns it white.
			adapter.getView(1, row, null);
			assertEquals(Color.WHITE, background(row));
			// Back to the tint, so the background is set on every call, not only on inflation.
			adapter.getView(0, row, null);
			assertEquals(Color.argb(10, 50, 50, 90), background(row));
		}
	}

	@Test
	public void offlineWithoutCacheShowsNothingAndAFailedFetchKeepsTheCache() throws Exception {
		// online first, so the cache holds the top players
		final TurnOvers first = open("Top Players", TurnOvers.class);
		final ListView gainers = list(first, R.id.listview_live);
		StandIn.waitFor(() -> gainers.getCount() > 0 && list(first, R.id.listview_top_turnovers).getCount() > 0);
		List<List<String>> cachedGainers = rows(gainers, TOP_CELLS);
		// the home screen's push registration ends with a toast of its own: let it come first
		StandIn.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("Roger that"));

		// a server that answers errors: empty lists, one "lost" toast for the three failures
		String address = System.getProperty("nepse.market");
		// Counted so the assertion below sees how many toasts the failure added.
		int toasts = ShadowToast.shownToastCount();
		TurnOvers failed;
		// A /gone path on the nepse.market address makes the next screen's fetches fail; the
		// finally block restores the address for the screens after it.
		System.setProperty("nepse.market", address + "/gone");
		try {
			failed = open("Top Players", TurnOvers.class);
			final TurnOvers f = failed;
			StandIn.waitFor(() -> ShadowToast.shownToastCount() > toasts && !f.dialog.isShowing());
		} finally {
			System.setProperty("nepse.market", address);
		}
		// Exactly one toast for the three failed fetches.
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("Internet connection was lost.", ShadowToast.getTextOfLatestToast());
		// The failed fetch shows an empty list, though the cache still holds the gainers, as the
		// offline screen shows next.
		assertEquals(0, list(failed, R.id.listview_live).getCount());

		StandIn.offline();
		TurnOvers offline = open("Top Players", TurnOvers.class);
		ListView offlineGainers = list(offline, R.id.listview_live);
		assertEquals(cachedGainers, rows(offlineGainers, TOP_CELLS));
		// refresh offline keeps what is shown
		assertTrue(shadowOf(offline).clickMenuItem(R.id.refresh));
		// Refreshing offline toasts and leaves the cached rows in place.
		assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
		assertEquals(cachedGainers, rows(offlineGainers, TOP_CELLS));

		// screens whose cache was never filled open empty; the index comes from the home screen's cache
		NepseStartingPlace live = open("Live Trading", NepseStartingPlace.class);
		assertEquals(0, list(live, R.id.listview_live).getCount());
		assertEquals(feed("/stock_app/nepse").getJSONArray("data").getString(1), text(live, R.id.nepse_current));
		StatusAndIndices status = open("Status and Indices", StatusAndIndices.class);
		assertEquals(0, list(status, R.id.listview_statuses).getCount() + list(status, R.id.listview_indices).getCount());
		ExchangeRates rates = open("Exchange Rates", ExchangeRates.class);
		assertEquals(0, list(rates, R.id.listview_currency).getCount());
		MarketInformation market = open("Market Summary", MarketInformation.class);
		assertEquals(OFFLINE, ShadowToast.getTextOfLatestToast());
		assertEquals("", text(market, R.id.tvTotalTurnOver));
		GoldSilverFuel gold = open("Gold, Silver and Fuel", GoldSilverFuel.class);
		assertEquals("", text(gold, R.id.tvTejabiGoldTola));

		// no cached row at all: the live screen and the summary open empty too
		NepseSingleton.getDatabaseHelper().getWritableDatabase().delete("tbl_nepse",
				"category in ('live_trading', 'live_value', 'market_summary')", null);
		assertEquals("", text(open("Live Trading", NepseStartingPlace.class), R.id.nepse_current));
		assertEquals("", text(open("Market Summary", MarketInformation.class), R.id.tvTotalTurnOver));
	}

	@Test
	public void aFailedFetchKeepsTheCachedFuelAndBrokers() throws Exception {
		final GoldSilverFuel gold = open("Gold, Silver and Fuel", GoldSilverFuel.class);
		StandIn.waitFor(() -> text(gold, R.id.tvTubinfuel).trim().length() > 0);
		List<String> fuels = texts(gold, FUELS);
		final BrokersList brokers = open("Brokers", BrokersList.class);
		StandIn.waitFor(() -> list(brokers, R.id.listOfBroker).getCount() > 0);
		int count = list(brokers, R.id.listOfBroker).getCount();

		String address = System.getProperty("nepse.market");
		// The /gone address again, this time for a gold screen and a brokers screen; each wait
		// ends when its waiting dialog closes.
		System.setProperty("nepse.market", address + "/gone");
		try {
			GoldSilverFuel failedGold = open("Gold, Silver and Fuel", GoldSilverFuel.class);
			StandIn.waitFor(() -> !failedGold.dialog.isShowing());
			BrokersList failedBrokers = open("Brokers", BrokersList.class);
			StandIn.waitFor(() -> !failedBrokers.dialog.isShowing());
		} finally {
			System.setProperty("nepse.market", address);
		}

		StandIn.offline();
		// Offline, both screens still show what the first online visits cached.
		assertEquals(fuels, texts(open("Gold, Silver and Fuel", GoldSilverFuel.class), FUELS));
		assertEquals(count, list(open("Brokers", BrokersList.class), R.id.listOfBroker).getCount());
	}

	@Test
	public void aScreenClosedMidFetchTakesItsWaitingDialogAlong() {
		// the fetches never run, so each screen's waiting dialog is still up when it closes
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		List<Class<? extends Activity>> screens = Arrays.asList(StatusAndIndices.class, NepseStartingPlace.class,
				TurnOvers.class, MarketInformation.class, BrokersList.class, GoldSilverFuel.class);
		for (Class<? extends Activity> screen : screens) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
			// The latest dialog is the waiting dialog this screen just opened.
			Dialog waiting = ShadowDialog.getLatestDialog();
			assertTrue(screen.getName(), waiting.isShowing());
			controller.pause().stop().destroy();
			// Destroying the screen closes it.
			assertFalse(screen.getName(), waiting.isShowing());
		}
	}
}

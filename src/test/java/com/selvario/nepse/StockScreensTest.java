/*
 * Tests the stock screens end to end against the StandIn server. A row of the live list opens
 * StockDetailScreen, whose quote, company facts and price graph must match the feeds the test
 * fetches itself, and whose handlers open the floor sheet, last trading and history screens.
 * Screens are chained through follow(), which builds whichever activity the previous one started;
 * every wait idles the main looper through StandIn.waitFor until the views fill. Other tests check
 * the link that linkForGraph builds, the colour of price changes, that a detail screen keeps its
 * own company after another opens, and the cases of an unknown symbol and of no network.
 */
package com.selvario.nepse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StockScreensTest {

	private String server;

	@Before
	public void startStandIn() {
		server = StandIn.start();
	}

	/**
	 * Reads a feed under /stock_app/ with the app's own reader; a null answer, as for an unknown
	 * symbol, makes the JSONObject constructor throw.
	 */
	private JSONObject feed(String path) throws Exception {
		return new JSONObject(JSONFeedReader.readJSONFeed(server + "/stock_app/" + path));
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * The same lookup on a row view that an adapter built, rather than on a screen.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity screen, int id) {
		// Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Builds the screen the activity started last, checking its class. */
	private static <T extends Activity> T follow(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent it returns, so each call takes the next
		// started screen in order.
		Intent next = shadowOf(from).getNextStartedActivity();
		// A wrong class fails here; if nothing was started, next is null and this line throws.
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** Lets every queued AsyncTask finish and deliver its result (execute() runs them one after another). */
	private static void drainTasks() {
		// AsyncTask.execute() queues onto SERIAL_EXECUTOR, which runs one task at a time, so this
		// marker runs only after every task queued before it.
		AtomicBoolean done = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		// waitFor idles the main looper while it waits, which is where the finished tasks deliver
		// their results.
		StandIn.waitFor(done::get);
	}

	/**
	 * Home (until it has stored the listed companies) → Live Trading → the symbol's row tapped; the
	 * detail screen once its feeds and graph are in.
	 */
	private static StockDetailScreen detailFromLiveList(String symbol) throws Exception {
		StartingPlace home = Robolectric.buildActivity(StartingPlace.class).setup().get();
		// Home is left only once listedCompanies holds a non-empty string.
		StandIn.waitFor(() -> home.getSharedPreferences("listedCompanies", 0).getString("listedCompanies", "").length() > 0);
		// Called directly as the click handler, with a null view.
		home.LiveShares(null);
		NepseStartingPlace live = follow(home, NepseStartingPlace.class);
		ListView list = (ListView) live.findViewById(R.id.listview_live);
		StandIn.waitFor(() -> list.getCount() > 0);
		int row = 0;
		// The symbol must be in the live list: the scan has no bound of its own and stops only at
		// a match.
		while (!((JSONObject) list.getItemAtPosition(row)).getString("stock").equals(symbol)) {
			row++;
		}
		// performItemClick needs a row view; the adapter makes one, and the position is passed as
		// its id as well.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		// The started detail screen is built and then held until its data is in.
		return settled(follow(live, StockDetailScreen.class));
	}

	/** The detail screen once its three feeds and the graph are in. */
	private static StockDetailScreen settled(StockDetailScreen detail) {
		// Settled means the name and last price are filled and either the legend or the no-trading
		// note is visible, the two outcomes of the graph step.
		StandIn.waitFor(() -> text(detail, R.id.tvName).length() > 0 && text(detail, R.id.tvLTP).length() > 0
				&& (shown(detail, R.id.tvLegend) || shown(detail, R.id.tvNoTrading)));
		return detail;
	}

	@Test
	public void liveRowOpensTheDetailWithQuoteFactsAndPriceGraph() throws Exception {
		// The first symbol of the live feed, so the test follows whatever the server lists first.
		String symbol = new JSONArray(JSONFeedReader.readJSONFeed(server + "/stock_app/live/")).getJSONObject(0).getString("stock");
		StockDetailScreen detail = detailFromLiveList(symbol);

		JSONArray quote = feed("live/" + symbol).getJSONArray("data");
		// Paired by index with the quote's first seven entries; index 2 is the percent change,
		// shown with a % sign, so an entry of 1.5 must read "1.5%".
		int[] slots = {R.id.tvLTP, R.id.tv_last_traded_qty, R.id.tvChange, R.id.tvOpen, R.id.tvLow, R.id.tvHigh, R.id.tvVolume};
		for (int i = 0; i < slots.length; i++) {
			assertEquals(quote.getString(i) + (i == 2 ? "%" : ""), text(detail, slots[i]));
		}
		JSONObject stock = feed("stock/" + symbol);
		// Each key is paired by index with the view in the array below.
		String[] keys = {"name", "symbol", "category", "listed_shares", "paid_up_value", "total_paid_up_value", "last_trade_date",
				"market_capitalization", "market_capitalization_date"};
		int[] views = {R.id.tvName, R.id.tvSymbol, R.id.tvCategory, R.id.tvListedShares, R.id.tvPaidUpValue, R.id.tvTotalPaidUpValue,
				R.id.tvLastTradeDate, R.id.tvMarketCapitalization, R.id.tvMarketCapitalizationDate};
		for (int i = 0; i < keys.length; i++) {
			assertEquals(stock.getString(keys[i]), text(detail, views[i]));
		}

		// the chart renderer's placeholder, of the size linkForGraph asks for (chs=400x300)
		Drawable graph = ((ImageView) detail.findViewById(R.id.imageViewOfHistory)).getDrawable();
		assertNotNull(graph);
		assertEquals(400, graph.getIntrinsicWidth());
		assertEquals(300, graph.getIntrinsicHeight());
		// The legend is built from the company's name in the stock feed.
		assertEquals("Price history of " + stock.getString("name"), text(detail, R.id.tvLegend));
		assertTrue(!shown(detail, R.id.tvNoTrading));
	}

	@Test
	public void aStockWithoutHistoryShowsTheNoTradingNote() throws Exception {
		JSONArray companies = new JSONArray(JSONFeedReader.readJSONFeed(server + "/stock_app/listed_companies"));
		String symbol = null;
		// Stops at the first listed company whose history array is empty; symbol stays null until
		// one is found.
		for (int i = 0; i < companies.length() && symbol == null; i++) {
			String s = companies.getJSONObject(i).getString("symbol");
			symbol = feed("history/" + s).getJSONArray("history").length() == 0 ? s : null;
		}
		assertNotNull("the stand-in lists a company without history", symbol);
		StockDetailScreen detail = detailFromLiveList(symbol);
		// Every background task finishes first, so the checks below see the final state, including
		// the closed dialog.
		drainTasks();
		assertTrue(!detail.dialog.isShowing());
		assertTrue(shown(detail, R.id.tvNoTrading));
		assertTrue(!shown(detail, R.id.tvLegend));
		// With no history, no graph image is set.
		assertNull(((ImageView) detail.findViewById(R.id.imageViewOfHistory)).getDrawable());
		assertEquals(feed("stock/" + symbol).getString("name"), text(detail, R.id.tvName));
	}

	@Test
	public void floorSheetShowsTheDaysTradesAndATappedTradeInDetail() throws Exception {
		// The floor sheet feed for SGCB must hold more than one trade, as asserted below.
		StockDetailScreen detail = detailFromLiveList("SGCB");
		String name = text(detail, R.id.tvName);
		// Called directly as the click handler, with a null view.
		detail.ViewFloorSheet(null);
		FloorsheetShower sheet = follow(detail, FloorsheetShower.class);
		StandIn.waitFor(() -> text(sheet, R.id.tvTotTrans).length() > 0);

		JSONObject answer = feed("floorsheet/SGCB");
		JSONArray trades = answer.getJSONArray("transactions");
		assertTrue(trades.length() > 1);
		assertEquals(name, text(sheet, R.id.tvNameOfBank));
		// Only the first ten characters of the feed's date are shown.
		assertEquals(answer.getString("date").substring(0, 10), text(sheet, R.id.tvDate));
		assertEquals(answer.getString("total_amount"), text(sheet, R.id.tvTotAmt));
		assertEquals(answer.getString("total_quantity"), text(sheet, R.id.tvTotQty));
		// The total of transactions is the count of trades, shown as text.
		assertEquals("" + trades.length(), text(sheet, R.id.tvTotTrans));
		ListView list = (ListView) sheet.findViewById(R.id.lv_floorSheet);
		assertEquals(trades.length(), list.getCount());
		for (int i = 0; i < trades.length(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			JSONArray trade = trades.getJSONArray(i);
			// rate, quantity, seller, buyer
			assertEquals(trade.getString(4), text(row, R.id.tvTransactions));
			assertEquals(trade.getString(3), text(row, R.id.tvQty));
			assertEquals(trade.getString(2), text(row, R.id.tvFrom));
			assertEquals(trade.getString(1), text(row, R.id.tvTo));
		}

		// The last trade is tapped, so the detail must show the tapped row, not the first.
		int tapped = trades.length() - 1;
		list.performItemClick(list.getAdapter().getView(tapped, null, list), tapped, tapped);
		FloorSheetDetailed one = follow(sheet, FloorSheetDetailed.class);
		JSONArray trade = trades.getJSONArray(tapped);
		assertEquals(name, text(one, R.id.tvNameOfBank));
		// The detail shows the trade's entries 0 to 5 in order; entry 1 is shown as the buyer
		// broker and entry 2 as the seller, the same entries the list row puts in tvTo and tvFrom.
		int[] fields = {R.id.tvTransactionNo, R.id.tvBuyerBroker, R.id.tvSellingBroker, R.id.tvShareQty, R.id.tvRate, R.id.tvAmount};
		for (int i = 0; i < fields.length; i++) {
			assertEquals(trade.getString(i), text(one, fields[i]));
		}
	}

	@Test
	public void lastTradingShowsTheStocksLastDay() throws Exception {
		StockDetailScreen detail = detailFromLiveList("KNCB");
		detail.ViewLastTrading(null);
		LastTradingOfThatOrganization last = follow(detail, LastTradingOfThatOrganization.class);
		StandIn.waitFor(() -> text(last, R.id.tvDate).length() > 0);

		JSONObject answer = feed("last_trading/KNCB");
		// The screen's tvSymbol view shows the company name taken from the detail's tvName.
		assertEquals(text(detail, R.id.tvName), text(last, R.id.tvSymbol));
		assertEquals(answer.getString("date").substring(0, 10), text(last, R.id.tvDate));
		// Each key is paired by index with the view in the array below.
		String[] keys = {"amount", "closing_price", "difference", "max_price", "previous_closing", "min_price", "total_shares", "transactions"};
		int[] views = {R.id.tvAmount, R.id.tvClosingPrice, R.id.tvDifference, R.id.tvMaxPrice, R.id.tvPreviousClosing, R.id.tvMinPrice,
				R.id.tvTotalShare, R.id.tvTransactions};
		for (int i = 0; i < keys.length; i++) {
			assertEquals(answer.getString(keys[i]), text(last, views[i]));
		}
	}

	@Test
	public void historyListsTheDatedPrices() throws Exception {
		StockDetailScreen detail = detailFromLiveList("PDBL");
		detail.ViewHistory(null);
		HistoryOfThatOrganization history = follow(detail, HistoryOfThatOrganization.class);
		ListView list = (ListView) history.findViewById(R.id.lv_history);
		StandIn.waitFor(() -> list.getCount() > 0);

		JSONArray rows = feed("history/PDBL").getJSONArray("history");
		assertEquals(text(detail, R.id.tvName), text(history, R.id.tvHistoryOf));
		assertEquals(rows.length(), list.getCount());
		for (int i = 0; i < rows.length(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Each row shows the first ten characters of entry 0 and the price in entry 1.
			assertEquals(rows.getJSONArray(i).getString(0).substring(0, 10), text(row, R.id.tvTransactions));
			assertEquals(rows.getJSONArray(i).getString(1), text(row, R.id.tvFrom));
		}
	}

	@Test
	public void eachDetailScreenSendsOnItsOwnCompanyAfterAnotherIsOpened() throws Exception {
		// Two detail screens are opened; the four handlers are then called on the first, and each
		// intent it starts must carry SGCB as id although TRHP's screen opened later.
		StockDetailScreen first = detailFromLiveList("SGCB");
		detailFromLiveList("TRHP");
		first.ViewFloorSheet(null);
		first.ViewLastTrading(null);
		first.ViewHistory(null);
		first.AddToProfile(null);
		// One call per handler, four in all, because each call takes the next started intent.
		for (int i = 0; i < 4; i++) {
			assertEquals("SGCB", shadowOf(first).getNextStartedActivity().getStringExtra("id"));
		}
	}

	@Test
	public void linkForGraphSamplesEveryTenthEntryPadsTheScaleAndPlotsNewestLast() throws Exception {
		JSONArray rows = feed("history/SGCB").getJSONArray("history");
		// More than twenty rows give at least three samples, at indexes 0, 10 and 20.
		assertTrue(rows.length() > 20);
		// the history list as the detail screen makes it
		ArrayList<JSONObject> history = new ArrayList<JSONObject>();
		for (int i = 0; i < rows.length(); i++) {
			// Each date is cut to characters 5 to 9 of the feed's date.
			history.add(new JSONObject().put("date", rows.getJSONArray(i).getString(0).substring(5, 10))
					.put("price", rows.getJSONArray(i).getString(1)));
		}
		String link = new AppEssentials().linkForGraph(history);

		String values = "", labels = "", dots = "";
		// The expected link is rebuilt on its own; low starts at 50000, so only sampled prices
		// below that can become the minimum.
		double low = 50000, high = 0;
		int points = 0;
		// Every tenth entry from index 0; values and labels are prepended, so samples at 0, 10 and
		// 20 give values p20,p10,p0 and the entry at index 0 comes last.
		for (int i = 0; i < history.size(); i += 10) {
			values = history.get(i).getString("price") + (values.isEmpty() ? "" : "," + values);
			labels = history.get(i).getString("date") + (labels.isEmpty() ? "" : "|" + labels);
			low = Math.min(low, Double.parseDouble(history.get(i).getString("price")));
			high = Math.max(high, Double.parseDouble(history.get(i).getString("price")));
			// Markers are appended and numbered from 0, so three samples give
			// "d,4d89f9,0,0,12,0|d,4d89f9,0,1,12,0|d,4d89f9,0,2,12,0".
			dots += (dots.isEmpty() ? "" : "|") + "d,4d89f9,0," + points++ + ",12,0";
		}
		// The scale is padded by 20 on each side and rounded: a low of 95.5 and a high of 130 give
		// "76,150".
		String scale = Math.round(low - 20) + "," + Math.round(high + 20);
		// The link must start with the chart address that StandIn put in the nepse.chart property.
		assertTrue(link.startsWith(System.getProperty("nepse.chart") + "/chart?"));
		assertTrue(link, link.contains("&chd=t:" + values + "&"));
		assertTrue(link, link.contains("&chxr=1," + scale + "&chds=" + scale + "&"));
		// Labels sit between "0:|" and a closing "|".
		assertTrue(link, link.contains("&chxl=0:|" + labels + "|&"));
		assertTrue(link, link.contains("&chm=" + dots + "&"));
	}

	@Test
	public void pointChangeIsLastPriceLessPreviousCloseAndOnlyFallsAreRed() throws Exception {
		// The colour expected for anything that is not red, taken as the app's black resource.
		int layoutColour = RuntimeEnvironment.getApplication().getColor(R.color.black);
		JSONArray live = new JSONArray(JSONFeedReader.readJSONFeed(server + "/stock_app/live/"));
		for (int i = 0; i < live.length(); i++) {
			String symbol = live.getJSONObject(i).getString("stock");
			// The detail screen is built directly with the stock extra, without the live list.
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), StockDetailScreen.class).putExtra("stock", symbol);
			StockDetailScreen detail = settled(Robolectric.buildActivity(StockDetailScreen.class, intent).setup().get());

			JSONArray quote = live.getJSONObject(i).getJSONArray("data");
			// Points are data[0] less data[7], computed in BigDecimal so the expected value is
			// exact; 520 and 500 give 20, shown as "20.0".
			BigDecimal points = new BigDecimal(quote.getString(0)).subtract(new BigDecimal(quote.getString(7)));
			TextView shownPoints = (TextView) detail.findViewById(R.id.tvChangePoints);
			TextView shownPercent = (TextView) detail.findViewById(R.id.tvChange);
			assertEquals(symbol, String.valueOf(points.doubleValue()), shownPoints.getText().toString());
			// Zero counts as no fall: signum 0 keeps the black colour.
			assertEquals(symbol, points.signum() < 0 ? Color.RED : layoutColour, shownPoints.getCurrentTextColor());
			// The percent view is red exactly when the feed's percent text holds a minus sign.
			assertEquals(symbol, quote.getString(2).contains("-") ? Color.RED : layoutColour, shownPercent.getCurrentTextColor());
		}
	}

	@Test
	public void unknownSymbolLeavesTheFieldsBlankWithOneToastAndOfflineFetchesNothing() throws Exception {
		String unknown = "NOSUCH";
		// The reader answers null for a symbol the server does not know.
		assertNull(JSONFeedReader.readJSONFeed(server + "/stock_app/live/" + unknown));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StockDetailScreen.class).putExtra("stock", unknown);
		StockDetailScreen detail = Robolectric.buildActivity(StockDetailScreen.class, intent).setup().get();
		drainTasks();
		// A single toast for the whole screen, with the connection-lost text, although nothing was
		// loaded.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("Internet connection was lost.", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(detail, R.id.tvLTP));
		assertEquals("", text(detail, R.id.tvName));
		assertTrue(!shown(detail, R.id.tvNoTrading) && !shown(detail, R.id.tvLegend));
		// The progress dialog is closed even when every load fails.
		assertTrue(!detail.dialog.isShowing());

		// From here on there is no network; the intent is reused with a known symbol, so the toast
		// must come from the missing network and not from the symbol.
		StandIn.offline();
		StockDetailScreen offline = Robolectric.buildActivity(StockDetailScreen.class, intent.putExtra("stock", "SGCB")).setup().get();
		drainTasks();
		assertEquals("No internet connection available, please try again later", ShadowToast.getTextOfLatestToast());
		// The quote stays empty because nothing was fetched.
		assertEquals("", text(offline, R.id.tvLTP));
	}
}

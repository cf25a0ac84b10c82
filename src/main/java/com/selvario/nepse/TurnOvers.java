/*
 * Shows three stock lists (top gainers, top losers and top turnovers) on one screen, with a
 * slide-out navigation menu. When a connection is available, onCreate and the refresh item start
 * three async tasks. Each task downloads a JSON feed, stores the raw text in SQLite under its own
 * key, and passes it to the matching populate method. Offline, noInternetAccessUseDatabase reads
 * the last stored text for each key and feeds the same populate methods. Populate methods only
 * append rows to the lists the adapters wrap, so the lists must be emptied before a new fetch. The
 * waiting dialog and the one-time connection-lost toast are shared by all three tasks.
 */
package com.selvario.nepse;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.agimind.widget.SlideHolder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TurnOvers extends SherlockActivity {
	private String rootPath = AppEssentials.ServerAddress();
	DatabaseHelper dbHelper;
	SlideHolder mSlideHolder;
	/**
	 * data and cursor are reused for each of the three cached reads in
	 * noInternetAccessUseDatabase, and each read overwrites them.
	 */
	String data;
	Cursor cursor;
	/**
	 * Each feed URL is built once from the server root and passed to its own task; none of them
	 * changes afterwards.
	 */
	String url_top_gainers = rootPath + "/stock_app/top_gainers/",
			url_top_losers = rootPath + "/stock_app/top_losers/",
			url_top_turnOvers = rootPath + "/stock_app/top_turnovers/";

	TopFiveAdapter topAdapter;
	TopFiveAdapter looserAdapter;
	TopFiveAdapter turnOverAdapter;
	/**
	 * Backing lists for the three adapters. The populate methods add to them and RefreshThePage
	 * empties them; the list views show changes only after notifyDataSetChanged.
	 */
	ArrayList<JSONObject> items;
	ArrayList<JSONObject> loserItems;
	ArrayList<JSONObject> turnOverItems;
	private ListView listViewOfWinners;
	private ListView listViewOfTurnovers;
	private ListView listViewOfLosers;
	Context context;
	Dialog dialog;

	// jsons
	JSONArray jo;

	TextView tvDate;

	// should show the no internet connect toast?
	boolean shouldShowToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		dialog = null;
		shouldShowToast = false;

		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
				.getColor(R.color.red_dark_background)));
		// The layout must be set before the findViewById calls below, which would otherwise find
		// no views.
		setContentView(R.layout.layout_top_players);
		listViewOfWinners = (ListView) findViewById(R.id.listview_live);
		listViewOfLosers = (ListView) findViewById(R.id.listview_top_loosers);
		listViewOfTurnovers = (ListView) findViewById(R.id.listview_top_turnovers);
		tvDate = (TextView) findViewById(R.id.tv_date_top_players);
		// items
		items = new ArrayList<JSONObject>();
		loserItems = new ArrayList<JSONObject>();
		turnOverItems = new ArrayList<JSONObject>();

		// nepse button
		LinearLayout llNepseSelected = (LinearLayout) findViewById(R.id.ll_top_players);
		llNepseSelected.setBackgroundColor(Color.argb(255, 151, 27, 30));
		// The adapters are bound to empty lists before any data arrives, so later code only has to
		// add rows and notify.
		topAdapter = new TopFiveAdapter(TurnOvers.this, R.layout.row_top_players,
				items);
		looserAdapter = new TopFiveAdapter(TurnOvers.this,
				R.layout.row_top_players, loserItems);
		turnOverAdapter = new TopFiveAdapter(TurnOvers.this,
				R.layout.row_top_players, turnOverItems);
		listViewOfWinners.setAdapter(topAdapter);
		listViewOfLosers.setAdapter(looserAdapter);
		listViewOfTurnovers.setAdapter(turnOverAdapter);
		mSlideHolder = (SlideHolder) findViewById(R.id.slideHolder);
		// Online, the three fetches run independently and may finish in any order. Offline, the
		// cached copies are shown at once.
		if (new AppEssentials().checkConnection(getApplicationContext())) {
			new TopGainersAsyncTask().execute(url_top_gainers);
			new TopLoserssAsyncTask().execute(url_top_losers);
			new TopTurnOversAsyncTask().execute(url_top_turnOvers);
		} else {
			noInternetAccessUseDatabase();
			Toast.makeText(getApplicationContext(),
					"No internet connection available, please try again later",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		// A fetch still running must not leave its waiting dialog on this window.
		if (dialog != null) dialog.dismiss();
		super.onDestroy();
	}

	/**
	 * For each of the three keys, walks every returned row and keeps the "data" column of the last
	 * one. When the cursor is null or empty, the text stays "starting data". That text is not
	 * JSON, so the populate method's parse throws and is caught, and that list stays empty.
	 */
	private void noInternetAccessUseDatabase() {
	
		// retrieve data from the sqlite
		dbHelper = NepseSingleton.getDatabaseHelper();
		cursor = dbHelper.getData("top_turnovers");
		data = "starting data";
		if (cursor != null && cursor.moveToFirst()) {
			do {
				data = cursor.getString(cursor.getColumnIndex("data"));
				Log.d("NEPSE Exchange Rates", data + " columns"
						+ cursor.getColumnCount() + " columns and rows:"
						+ cursor.getCount());
			} while (cursor.moveToNext());
		}
		// Closed before the field is reassigned to the next key's cursor.
		if (cursor != null) {
			cursor.close();
		}
		populateFromDatabaseTopTurnovers(data);
		// retrieve data from sqlite
		cursor = dbHelper.getData("top_losers");
		data = "starting data";
		if (cursor != null && cursor.moveToFirst()) {
			do {
				data = cursor.getString(cursor.getColumnIndex("data"));
				Log.d("NEPSE Exchange Rates", data + " columns"
						+ cursor.getColumnCount() + " columns and rows:"
						+ cursor.getCount());
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		populateFromDatabaseTopLosers(data);
		// retrieve data from sqlite
		cursor = dbHelper.getData("top_gainers");
		data = "starting data";
		if (cursor != null && cursor.moveToFirst()) {
			do {
				data = cursor.getString(cursor.getColumnIndex("data"));
				Log.d("NEPSE Exchange Rates", data + " columns"
						+ cursor.getColumnCount() + " columns and rows:"
						+ cursor.getCount());
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		populateFromDatabaseTopGainers(data);
		// Closed only after all three keys have been read, since the same helper serves every
		// query.
		dbHelper.close();
	}

	/**
	 * Expects an object such as {"date":"d","data":[["ABC","100","2"]]}. Each inner array becomes
	 * {"symbol":"ABC","lastPrice":"100","change":"2"} in turnOverItems, and the date label becomes
	 * "As of d".
	 */
	private void populateFromDatabaseTopTurnovers(String result) {
		try {
			JSONObject liveValues = new JSONObject(result);
			JSONArray data = liveValues.getJSONArray("data");
			// The date is read before any row, so a missing "date" key throws before the loop and
			// adds no turnover rows. The losers and gainers methods never read a date.
			String date = liveValues.getString("date");
			for (int i = 0; i < data.length(); i++) {
				jo = data.getJSONArray(i);
				JSONObject jsonObject = new JSONObject();
				// j takes only the value 0, so the body runs once and each inner array adds
				// exactly one object.
				for (int j = 0; j < 1; j++) {
					jsonObject.put("symbol", jo.getString(0));
					jsonObject.put("lastPrice", jo.getString(1));
					jsonObject.put("change", jo.getString(2));
					turnOverItems.add(jsonObject);
				}
			}
			turnOverAdapter.notifyDataSetChanged();
			listViewOfTurnovers.requestFocus();

			// An empty date string leaves the label's earlier text in place.
			if (date.length() != 0) {
				tvDate.setText("As of " + date);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// remove focus from listview
		TextView defaultFocusView = (TextView) findViewById(R.id.tv_date_top_players);
		defaultFocusView.requestFocus();

	}

	/**
	 * Same row format as the turnover feed: the first three elements of each inner array become
	 * symbol, lastPrice and change, added to loserItems. No date is read.
	 */
	private void populateFromDatabaseTopLosers(String result) {
		try {
			JSONArray data = new JSONObject(result).getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				jo = data.getJSONArray(i);
				JSONObject jsonObject = new JSONObject();

				for (int j = 0; j < 1; j++) {
					jsonObject.put("symbol", jo.getString(0));
					jsonObject.put("lastPrice", jo.getString(1));
					jsonObject.put("change", jo.getString(2));
					loserItems.add(jsonObject);
				}
			}
			looserAdapter.notifyDataSetChanged();
			listViewOfTurnovers.requestFocus();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// remove focus from listview
		TextView defaultFocusView = (TextView) findViewById(R.id.tv_date_top_players);
		defaultFocusView.requestFocus();
	}

	/**
	 * Same parsing as the losers method, but rows go into items, which backs the winners list.
	 */
	private void populateFromDatabaseTopGainers(String result) {
		try {
			JSONArray data = new JSONObject(result).getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				jo = data.getJSONArray(i);
				JSONObject jsonObject = new JSONObject();

				for (int j = 0; j < 1; j++) {
					jsonObject.put("symbol", jo.getString(0));
					jsonObject.put("lastPrice", jo.getString(1));
					jsonObject.put("change", jo.getString(2));
					items.add(jsonObject);
				}
			}
			topAdapter.notifyDataSetChanged();
			listViewOfTurnovers.requestFocus();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// remove focus from listview
		TextView defaultFocusView = (TextView) findViewById(R.id.tv_date_top_players);
		defaultFocusView.requestFocus();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Makes the action bar's home icon clickable, so taps on it arrive as android.R.id.home
		// below.
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Returns true only for home, which toggles the slide menu, and refresh. Every other item
		// is reported as unhandled.
		switch (item.getItemId()) {
		case android.R.id.home:
			mSlideHolder.toggle();
			handled = true;
			break;
		case R.id.refresh:
			RefreshThePage();
			handled = true;
			break;
		default:
			// other menu items...
		}

		return handled;
	}

	// refresh button
	public void RefreshThePage() {
		// Without a connection, the current rows stay on screen and only a toast is shown.
		if (new AppEssentials().checkConnection(getApplicationContext())) {
			// check network connect and get new data
			loserItems.clear();
			turnOverItems.clear();
			items.clear();
			topAdapter.clear();
			looserAdapter.clear();
			turnOverAdapter.clear();
			// The gainers task opens a new waiting dialog, which the turnovers task closes when it
			// finishes.
			new TopGainersAsyncTask().execute(url_top_gainers);
			new TopLoserssAsyncTask().execute(url_top_losers);
			new TopTurnOversAsyncTask().execute(url_top_turnOvers);
			Toast.makeText(getApplicationContext(), "Refreshing",
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getApplicationContext(), "No Internet Connection",
					Toast.LENGTH_SHORT).show();
		}
	}

	// menu slider buttons
	public void LiveShares(View v) {
		// Each slider handler starts its activity with a plain intent that carries no extras.
		Intent intent = new Intent(TurnOvers.this, NepseStartingPlace.class);
		startActivity(intent);
	}

	public void TopPlayers(View v) {
		// Unlike the other handlers, this one starts nothing and only toggles the slide menu.
		mSlideHolder.toggle();
	}

	public void MarketSummary(View v) {
		Intent intent = new Intent(TurnOvers.this, MarketInformation.class);
		startActivity(intent);
	}

	public void StatusAndIndices(View v) {
		Intent intent = new Intent(TurnOvers.this, StatusAndIndices.class);
		startActivity(intent);
	}

	public void GoldFuelSilver(View v) {
		Intent intent = new Intent(TurnOvers.this, GoldSilverFuel.class);
		startActivity(intent);
	}

	public void ExchangeRates(View v) {
		Intent intent = new Intent(TurnOvers.this, ExchangeRates.class);
		startActivity(intent);
	}

	public void Login(View v) {
		Intent intent = new Intent(TurnOvers.this, LoginActivity.class);
		startActivity(intent);
	}

	public void Companies(View view) {
		Intent intent = new Intent(TurnOvers.this, ListedCompanies.class);
		startActivity(intent);
	}

	public void FinancialNews(View v) {
		Intent intent = new Intent(TurnOvers.this, NewsNepse.class);
		startActivity(intent);
	}

	public void ShareCalculator(View view) {
		Intent intent = new Intent(TurnOvers.this, ShareCalculator.class);
		startActivity(intent);

	}

	public void showBrokersList(View view) {
		Intent intent = new Intent(TurnOvers.this, BrokersList.class);
		startActivity(intent);
	}

	public void contactUs(View view) {
		Intent intent = new Intent(TurnOvers.this, ContactUs.class);
		startActivity(intent);

	}

	// the three async tasks gainers, turnovers and losers

	private class TopGainersAsyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The waiting dialog opened here is cancelled only in
			// TopTurnOversAsyncTask.onPostExecute, whatever order the three tasks finish in, or in
			// onDestroy.
			dialog = new Dialog(context, R.style.CustomDialogTheme);
			dialog.setContentView(R.layout.waiting_ball_of_death);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... url_top_gainerss) {
			// A null result is treated as a failed download in onPostExecute.
			return (JSONFeedReader.readJSONFeed(url_top_gainerss[0]));
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				String date = null;
				try {
					// If the text is not JSON or has no "date", date stays null. The raw text is
					// still stored and then handed to the populate method.
					date = new JSONObject(result).getString("date");
				} catch (JSONException e) {

					e.printStackTrace();
				}
				// store data in sqlite
				dbHelper = NepseSingleton.getDatabaseHelper();
				// Stored before it is shown, so this copy is what an offline launch reads under
				// "top_gainers".
				dbHelper.updateThisThing("top_gainers", result, date);
				dbHelper.close();
				populateFromDatabaseTopGainers(result);
			} else {
				// The flag is set after the first failed feed and is reset only in onCreate. The
				// "connection lost" toast therefore appears at most once per activity instance,
				// even if all three tasks fail.
				if (!shouldShowToast) {
					Toast.makeText(getApplicationContext(),
							"Internet connection was lost.", Toast.LENGTH_SHORT)
							.show();
					shouldShowToast = true;
				}
			}

		}
	}

	private class TopLoserssAsyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... url_top_losers) {
			return (JSONFeedReader.readJSONFeed(url_top_losers[0]));
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				// store data in sqlite
				dbHelper = NepseSingleton.getDatabaseHelper();
				// Written under "top_losers", the key the offline path reads for the losers list.
				dbHelper.updateThisThing("top_losers", result,
						"3 16 pm on saturday");
				dbHelper.close();
				populateFromDatabaseTopLosers(result);
			} else {
				if (!shouldShowToast) {
					Toast.makeText(getApplicationContext(),
							"Internet connection was lost.", Toast.LENGTH_SHORT)
							.show();
					shouldShowToast = true;
				}
			}
		}
	}

	private class TopTurnOversAsyncTask extends
			AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... url) {
			return (JSONFeedReader.readJSONFeed(url[0]));
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				// store data in sqlite
				dbHelper = NepseSingleton.getDatabaseHelper();
				// Written under "top_turnovers", which the offline path reads first.
				dbHelper.updateThisThing("top_turnovers", result,
						"3 16 pm on saturday");
				dbHelper.close();
				populateFromDatabaseTopTurnovers(result);
			} else {
				if (!shouldShowToast) {
					Toast.makeText(getApplicationContext(),
							"Internet connection was lost.", Toast.LENGTH_SHORT)
							.show();
					shouldShowToast = true;
				}
			}
			// Runs on success and failure alike, after this task's rows have been added.
			dialog.cancel();
		}
	}

}

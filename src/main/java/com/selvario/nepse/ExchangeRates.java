/*
 * Shows a list of currency exchange rates, loading them from the server on start or on refresh and
 * falling back to a copy stored in the local database when there is no connection. The background
 * task fetches the feed, saves the raw text under "exchange_rates" and hands it to
 * populateUsingThisString, which parses it into currency_list for the adapter. The offline path
 * reads that same saved text back and goes through the same parser, so both paths expect the same
 * JSON shape. The remaining public methods switch to other screens or toggle the slide-out menu.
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
import org.json.JSONObject;

public class ExchangeRates extends SherlockActivity {

	
	private String rootPath = AppEssentials.ServerAddress();
	
	/**
	 * Built once at field initialisation from the server address, so a change to that address only
	 * takes effect for activities created afterwards.
	 */
	String url = rootPath + "/stock_app/exchange_rates_new";
	Context context = this;
	JSONObject jo;
	
	ListView listView;
	ExchangeRatesAdapter currencyAdapter;
	/**
	 * Shared with currencyAdapter as its backing list; the parser appends to it and then notifies
	 * the adapter.
	 */
	ArrayList<JSONObject> currency_list;
	Dialog dialog = null;
	TextView tvDate;
	DatabaseHelper dbHelper;
	/**
	 * Set after the first failed fetch so the "connection was lost" toast appears at most once for
	 * each activity instance.
	 */
	boolean shouldIShowTheToastYetAgain = false;
	private SlideHolder mSlideHolder;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.exchange_rates);
		
		listView = (ListView) findViewById(R.id.listview_currency);

		currency_list = new ArrayList<JSONObject>();

		currencyAdapter = new ExchangeRatesAdapter(this, R.layout.nepse_live,
				currency_list);
		
		listView.setAdapter(currencyAdapter);
		listView.requestFocus();
		
		tvDate = (TextView) findViewById(R.id.tv_date_exchange_rates);
		
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.red_dark_background)));
		
		/*
		 * Highlight the selected tab by changing its background color.
		 */
		LinearLayout llNepseSelected = (LinearLayout) findViewById(R.id.ll_exchange_rates);
		llNepseSelected
				.setBackgroundColor(Color.argb(255, 151, 27, 30));		
		
		// With a connection the rates are downloaded; without one the last stored copy is shown
		// instead.
		if (new AppEssentials().checkConnection(getApplicationContext())) {
			new ExchangeRatesAsyncTask().execute(url);
		} else {
			Toast.makeText(getApplicationContext(),
					"No internet connection available, please try again later",
					Toast.LENGTH_SHORT).show();
			whatIfWeDontHaveInternet();
		}
		
		mSlideHolder = (SlideHolder) findViewById(R.id.slideHolder);

	}
	
	/* Falls back to the exchange rates cached in the database. */
	private void whatIfWeDontHaveInternet() {
		dbHelper = NepseSingleton.getDatabaseHelper();
		// Kept if no row is found; this text is not JSON, so the parser throws, catches it, and
		// the list stays empty.
		String data = "starting data";
		Cursor cursor = dbHelper.getData("exchange_rates");
		if (cursor != null) {
			Log.d("NEPSE EXchange Rates cursor",
					cursor.getColumnCount() + "columns and rows: "
							+ cursor.getCount());
			if (cursor.moveToFirst()) {
				// When several rows exist, the loop leaves data holding the last row's "data"
				// column.
				do {
					data = cursor.getString(cursor.getColumnIndex("data"));
				} while (cursor.moveToNext());
			}
			Log.d("NEPSE EXchange Rates cursor", data + " "
					+ cursor.getCount());
		}
		dbHelper.close();
		if (cursor != null) {
			cursor.close();
		}
		// Runs after the cursor is closed because the text has already been copied out of it.
		populateUsingThisString(data);

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportMenuInflater().inflate(R.menu.activity_main, menu);
		
		return true;

	}
	
	@Override
	public boolean onOptionsItemSelected(
			MenuItem item) {
		boolean slide = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			mSlideHolder.toggle();
			slide = true;
			break;
		// Refresh stays on this screen and reloads the rates in place.
		case R.id.refresh:
			RefreshThePage();
			slide = true;
			break;
		}
		return slide;
	}

	public void RefreshThePage() {
		if (new AppEssentials().checkConnection(getApplicationContext())) {
			// Clearing first is needed because the parser only appends; without it a refresh would
			// show each currency twice.
			currency_list.clear();
			currencyAdapter.clear();
			new ExchangeRatesAsyncTask().execute(url);
			Toast.makeText(getApplicationContext(), "Refreshing",
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getApplicationContext(), "No Internet Connection",
					Toast.LENGTH_SHORT).show();
		}
	}
	
	public void LiveShares(View v) {
		Intent intent = new Intent(this, NepseStartingPlace.class);
		startActivity(intent);
	}


	public void populateUsingThisString(String result) {

		// populating our listview from json objects
		try {
			// Expects an object with a "date" string and a "data" array; a missing key throws, is
			// caught below, and nothing from that call is shown.
			JSONObject jObject = new JSONObject(result);
			JSONArray dollars = jObject.getJSONArray("data");
			String date = jObject.getString("date");
			JSONObject jeyson;

			for (int i = 0; i < dollars.length(); i++) {
				jeyson = dollars.getJSONObject(i);
				JSONObject jsonObject = new JSONObject();

				// Each pass writes the same four keys, so the copy holds exactly currency,
				// selling, buying and unit, whatever else the entry had.
				for (int j = 0; j < jeyson.length(); j++) {

					jsonObject.put("currency", jeyson.getString("currency"));
					// A missing selling rate becomes a single space so the adapter's
					// getString("selling") still succeeds.
					if(jeyson.has("selling")){
						jsonObject.put("selling", jeyson.getString("selling"));
					}else{
						jsonObject.put("selling", " ");
					}
					
					jsonObject.put("buying", jeyson.getString("buying"));
					jsonObject.put("unit", jeyson.getString("unit"));
					
				}
				currency_list.add(jsonObject);
			}
			// The date is set only after every entry has parsed, so a malformed entry leaves the
			// old date showing.
			tvDate.setText("As of "+date);

			currencyAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void TopPlayers(View v) {
		Intent intent = new Intent(this, TurnOvers.class);
		startActivity(intent);
	}

	public void MarketSummary(View v) {
		Intent intent = new Intent(this, MarketInformation.class);
		startActivity(intent);
	}

	public void StatusAndIndices(View v) {
		Intent intent = new Intent(this, StatusAndIndices.class);
		startActivity(intent);
	}

	public void GoldFuelSilver(View v) {
		Intent intent = new Intent(this, GoldSilverFuel.class);
		startActivity(intent);
	}

	/**
	 * This is already the exchange rates screen, so the menu entry just closes the slide-out
	 * instead of starting a new activity.
	 */
	public void ExchangeRates(View v) {
		mSlideHolder.toggle();
	}
	
	public void showBrokersList(View view) {
		Intent intent = new Intent(this, BrokersList.class);
		startActivity(intent);
	}

	public void Login(View v) {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);

	}

	public void Companies(View view) {
		Intent intent = new Intent(this, ListedCompanies.class);
		startActivity(intent);
	}
	
	public void ShareCalculator(View view) {
		Intent intent = new Intent(this, ShareCalculator.class);
		startActivity(intent);
	}

	public void contactUs(View view) {
		Intent intent = new Intent(this, ContactUs.class);
		startActivity(intent);
	}
	
	public void FinancialNews(View v) {
		Intent intent = new Intent(this, NewsNepse.class);
		startActivity(intent);
	}

	
/**
 * Downloads the feed off the UI thread and shows a waiting dialog, held in the shared dialog
 * field, until it returns.
 */
private class ExchangeRatesAsyncTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new Dialog(context, R.style.CustomDialogTheme);
			dialog.setContentView(R.layout.waiting_ball_of_death);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... urls) {
			// A null result is treated as a failed download in onPostExecute.
			return JSONFeedReader.readJSONFeed(urls[0]);
		}

		@Override
		protected void onPostExecute(String result) {

			// The dialog is dismissed first so it closes on both success and failure.
			dialog.cancel();
			if (result != null) {
				dbHelper = NepseSingleton.getDatabaseHelper();
				// Stores the fresh feed so the offline fallback can show it later.
				dbHelper.updateThisThing("exchange_rates", result, "3 16 pm on saturday");
				dbHelper.close();
				populateUsingThisString(result);

			} else {
				if (shouldIShowTheToastYetAgain == false) {
					Toast.makeText(getApplicationContext(),
							"Internet connection was lost.", Toast.LENGTH_SHORT)
							.show();
					shouldIShowTheToastYetAgain = true;
				}
			}
		}
	}

}

/*
 * Shows two lists, market status rows and sub-index rows, each fetched as JSON from the server or,
 * when there is no connection, read back from the local database cache. onCreate builds one
 * adapter per list over its own ArrayList. StatusAsyncTask and IndicesAsyncTask download the two
 * feeds, cache each response and pass it to populateStatus or populateSubIndices, which turn every
 * row array into a keyed JSONObject and notify the adapter. The two tasks share one waiting
 * dialog: the status task opens it and the indices task closes it. The remaining public methods
 * are menu actions and click handlers that open other screens, toggle the side menu or refetch
 * both feeds.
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

public class StatusAndIndices extends SherlockActivity {

	StatusAndIndicesAdapter statusAdapter;
	StatusAndIndicesAdapter indicesAdapter;
	JSONArray jo;
	JSONArray joa;
	ListView statuses;
	ListView indices;
	TextView tvDate;
	/**
	 * Backing lists for the two adapters; the populate methods only append to them, and
	 * RefreshThePage empties them.
	 */
	ArrayList<JSONObject> status_items;
	ArrayList<JSONObject> indices_items;
	SlideHolder mSlideHolder;
	private String rootPath = AppEssentials.ServerAddress();
	String urlStatus = rootPath + "/stock_app/status/";	
	String urlSubIndices = rootPath + "/stock_app/subindices/";
	DatabaseHelper dbHelper;
	Cursor cursor;
	String data;
	Context context = this;
	/**
	 * Set after the first failed fetch shows its toast, so losing the connection for both requests
	 * gives one message; nothing resets it for this screen instance.
	 */
	boolean shouldShowToast = false;
	/**
	 * Shared by both tasks: StatusAsyncTask.onPreExecute assigns it and
	 * IndicesAsyncTask.onPostExecute cancels it.
	 */
	Dialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.status_and_indices);
		statuses = (ListView) findViewById(R.id.listview_statuses);
		indices = (ListView) findViewById(R.id.listview_indices);
		status_items = new ArrayList<JSONObject>();
		indices_items = new ArrayList<JSONObject>();
		tvDate = (TextView) findViewById(R.id.tv_date_top_status);

		ActionBar actionBar;
		actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
				.getColor(R.color.red_dark_background)));
		LinearLayout llNepseSelected = (LinearLayout) findViewById(R.id.ll_status_and_indices);
		llNepseSelected.setBackgroundColor(Color.argb(255, 151, 27, 30));

		statusAdapter = new StatusAndIndicesAdapter(this,
				R.layout.nepse_live, status_items);
		statuses.setAdapter(statusAdapter);

		indicesAdapter = new StatusAndIndicesAdapter(this,
				R.layout.nepse_live, indices_items);
		indices.setAdapter(indicesAdapter);

		mSlideHolder = (SlideHolder) findViewById(R.id.slideHolder);

		boolean checkInternetConn = new AppEssentials()
				.checkConnection(getApplicationContext());

		// The status task must be started first: its onPreExecute runs inside execute on this
		// thread and assigns dialog before the indices task can finish and cancel it.
		if (checkInternetConn) {
			new StatusAsyncTask().execute(urlStatus);
			new IndicesAsyncTask().execute(urlSubIndices);
		} else {
			noInternetUsingDatabase();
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
	 * Reads the cached status and sub-indices JSON and renders it. For each key the cursor is
	 * walked to the end, so the data column of the last row wins. With no row, data keeps its
	 * placeholder text, which does not parse as JSON, so the populate method prints the exception
	 * and the list stays empty.
	 */
	private void noInternetUsingDatabase() {
		dbHelper = NepseSingleton.getDatabaseHelper();
		cursor = dbHelper.getData("status");
		data = "starting data";
		if (cursor != null && cursor.moveToFirst()) {
			do {
				data = cursor.getString(cursor.getColumnIndex("data"));
				Log.d("NEPSE Exchange Rates", data + " columns"
						+ cursor.getColumnCount() + " columns and rows:"
						+ cursor.getCount());
			} while (cursor.moveToNext());
		}
		dbHelper.close();
		if (cursor != null) {
			cursor.close();
		}
		populateStatus(data);

		// Same steps for the sub-indices cache, reusing the dbHelper, cursor and data fields.
		dbHelper = NepseSingleton.getDatabaseHelper();
		cursor = dbHelper.getData("sub_indices");
		data = "starting data";
		if (cursor != null && cursor.moveToFirst()) {
			do {
				data = cursor.getString(cursor.getColumnIndex("data"));
				Log.d("NEPSE Exchange Rates", data + " columns"
						+ cursor.getColumnCount() + " columns and rows:"
						+ cursor.getCount());
			} while (cursor.moveToNext());
		}
		dbHelper.close();
		if (cursor != null) {
			cursor.close();
		}
		populateSubIndices(data);
	}

	private class StatusAsyncTask extends AsyncTask<String, Void, String> {

		/**
		 * The dialog is created here but cancelled only when IndicesAsyncTask finishes or the
		 * screen is destroyed, so it stays up until the sub-indices request returns.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new Dialog(context,
					R.style.CustomDialogTheme);
			dialog.setContentView(R.layout.waiting_ball_of_death);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... urls) {

			// Obtain JSON object from the server using readJSONFeed
			return JSONFeedReader.readJSONFeed(urls[0]);
		}

		@Override
		protected void onPostExecute(String result) {

			// Condition to check whether the result from the server is null or
			// not, if not null the adapter is populated with the data
			if (result != null) {
				String date = null;
				try {
					// The date is read on its own so it can be stored with the cached response; if
					// the body is not JSON or has no date, date stays null and the raw result is
					// still cached and rendered.
					JSONObject jsonObj = new JSONObject(result);
					date = jsonObj.getString("date");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				dbHelper = NepseSingleton.getDatabaseHelper();
				// Cached before rendering, so the offline path in noInternetUsingDatabase shows
				// this response next time.
				dbHelper.updateThisThing("status", result, date);
				populateStatus(result);
				dbHelper.close();
			} else {
				if (shouldShowToast == false) {
					Toast.makeText(getApplicationContext(),
							"Internet connection was lost.",
							Toast.LENGTH_SHORT).show();
					shouldShowToast = true;
				}
			}
		}
	}

	private class IndicesAsyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {

			// Obtain JSON object from the server using readJSONFeed
			return JSONFeedReader.readJSONFeed(urls[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			// Cancelled before the result is checked, so the dialog closes whether the fetch
			// succeeded or failed.
			dialog.cancel();
			// Condition to check whether the result from server is null or not,
			// if not null the adapter is populated with the data.
			if (result != null) {
				populateSubIndices(result);
				dbHelper = NepseSingleton.getDatabaseHelper();
				// Cached like the status feed, but a fixed string is passed as the date argument
				// instead of a value read from the response.
				dbHelper.updateThisThing("sub_indices",result,"3 16 pm on saturday");
				dbHelper.close();
			} else {
				if (shouldShowToast == false) {
					Toast.makeText(getApplicationContext(),
							"Internet connection was lost.",
							Toast.LENGTH_SHORT).show();
					shouldShowToast = true;
				}
			}
		}
	}

	/**
	 * Expects an object with a date string and a data array of row arrays, each holding at least
	 * four strings; for example the row ["Banking","a","b","c"] becomes {sector:"Banking",
	 * test2:"a", test3:"b", test4:"c"}. Items are appended, not replaced, so a refetch must clear
	 * the list first. A parse error is caught and printed: rows added before it stay in the list,
	 * but the adapter is not notified.
	 */
	private void populateStatus(String result) {
		try {

			if (result != null) {
				JSONObject object = new JSONObject(result);
				JSONArray data = object.getJSONArray("data");
				String date = object.getString("date");
				// An empty date leaves the label's previous text unchanged.
				if (date.length() != 0) {
					tvDate.setText("As of " + date);
				}

				for (int i = 0; i < data.length(); i++) {
					jo = data.getJSONArray(i); // store each row of the
												// array in jo
					JSONObject jsonObject = new JSONObject();
					// Runs exactly once per row; a row with fewer than four elements throws here
					// and ends the whole parse.
					for (int j = 0; j < 1; j++) {
						jsonObject.put("sector", jo.getString(0));
						jsonObject.put("test2", jo.getString(1));
						jsonObject.put("test3", jo.getString(2));
						jsonObject.put("test4", jo.getString(3));				

						status_items.add(jsonObject);
					}
				}

				statusAdapter.notifyDataSetChanged();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same row mapping as populateStatus, except that no date is read and the items go to
	 * indices_items.
	 */
	private void populateSubIndices(String result) {
		try {

			if (result != null) {
				JSONObject object = new JSONObject(result);
				JSONArray data = object.getJSONArray("data");

				for (int i = 0; i < data.length(); i++) {
					joa = data.getJSONArray(i); // store each row of the
												// array in joa
					JSONObject jsonObject = new JSONObject();
					for (int j = 0; j < 1; j++) {
						jsonObject.put("sector", joa.getString(0));
						jsonObject.put("test2", joa.getString(1));
						jsonObject.put("test3", joa.getString(2));
						jsonObject.put("test4", joa.getString(3));	

						indices_items.add(jsonObject);
					}
				}

				indicesAdapter.notifyDataSetChanged();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		this.getSupportMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			mSlideHolder.toggle();
			break;
		case R.id.refresh:
			RefreshThePage();
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	/**
	 * Refetches only when a connection is present, so offline the old rows stay on screen.
	 */
	public void RefreshThePage() {

		boolean checkInternetConn = new AppEssentials()
				.checkConnection(getApplicationContext());

		if (checkInternetConn) {
			indices_items.clear();
			// Each adapter wraps the list cleared just above, so clearing the adapter empties the
			// same list and also tells its ListView to redraw.
			indicesAdapter.clear();
			status_items.clear();
			statusAdapter.clear();
			// This creates a new dialog and replaces the reference held in the dialog field.
			new StatusAsyncTask().execute(urlStatus);
			new IndicesAsyncTask().execute(urlSubIndices);

			Toast.makeText(getApplicationContext(), "Refreshing",
					Toast.LENGTH_SHORT).show();
		} else
			Toast.makeText(getApplicationContext(), "No Internet Connection",
					Toast.LENGTH_SHORT).show();

	}

	public void LiveShares(View v) {
		startActivity(new Intent(this, NepseStartingPlace.class));

	}

	public void TopPlayers(View v) {
		startActivity(new Intent(this, TurnOvers.class));

	}

	public void MarketSummary(View v) {
		startActivity(new Intent(this, MarketInformation.class));

	}

	/**
	 * This screen is already showing, so the menu entry only toggles the side menu instead of
	 * starting itself again.
	 */
	public void StatusAndIndices(View v) {
		mSlideHolder.toggle();
	}

	public void GoldFuelSilver(View v) {
		startActivity(new Intent(this, GoldSilverFuel.class));
	}

	public void ExchangeRates(View v) {
		startActivity(new Intent(this, ExchangeRates.class));
	}

	public void Login(View v) {
		startActivity(new Intent(this, LoginActivity.class));
	}

	public void Companies(View v) {
		startActivity(new Intent(this, ListedCompanies.class));
	}

	public void FinancialNews(View v) {
		startActivity(new Intent(this, NewsNepse.class));
	}

	public void ShareCalculator(View v) {
		startActivity(new Intent(this, ShareCalculator.class));
	}

	public void showBrokersList(View v) {
		startActivity(new Intent(this, BrokersList.class));
	}

	public void contactUs(View v) {
		startActivity(new Intent(this, ContactUs.class));

	}
}

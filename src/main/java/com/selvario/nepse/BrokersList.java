/*
 * Shows one row per stock broker, built from a JSON array that is fetched from the server or, when
 * offline, read from the copy cached in the local database. Both paths end in
 * populateUsingThisString, which fills the list the adapter shares and keeps the raw text in
 * entireListOfBrokers; a fetch that returns data also overwrites the cache. Tapping a row looks
 * the broker up again in that raw text and hands its whole JSON object to BrokerDetails. The
 * options menu refreshes the list or toggles the slide-out panel, and the remaining View-argument
 * methods each open another screen.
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.agimind.widget.SlideHolder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrokersList extends SherlockActivity implements AdapterView.OnItemClickListener {

	private ListView listViewOfBrokers;
	private String rootPath = AppEssentials.ServerAddress();
	/**
	 * Endpoint of the broker list; rootPath is read once, when the activity object is constructed.
	 */
	String url_all_brokers = rootPath+"/stock_app/brokers/";
	Context context=this;
	Dialog dialog = null;
	/**
	 * This is the same list object the adapter was built with, so adding to it and then calling
	 * notifyDataSetChanged updates the screen.
	 */
	ArrayList<JSONObject> brokersArrayList;
	BrokersAdapter brokersAdapter;
	/**
	 * Raw JSON text last passed to populateUsingThisString, possibly null;
	 * getBranchesOfThisBrokerName re-parses it to find a broker's full record.
	 */
	String entireListOfBrokers;
	DatabaseHelper dbHelper;
	SlideHolder mSlideHolder;
	JSONArray jo;
/**
 * Running broker number written into each row as broker_code; it starts at 1 and has to be reset
 * before the list is rebuilt, as onCreate and RefreshThePage do.
 */
int counter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.broker_layout);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.red_dark_background)));

		listViewOfBrokers = (ListView) findViewById(R.id.listOfBroker);
		brokersArrayList = new ArrayList<JSONObject>();
		brokersAdapter = new BrokersAdapter(this, R.layout.row_brokers,
				brokersArrayList);
		listViewOfBrokers.setAdapter(brokersAdapter);
		listViewOfBrokers.setOnItemClickListener(this);
		listViewOfBrokers.requestFocus();

		mSlideHolder = (SlideHolder) findViewById(R.id.slideHolder);
		counter = 1;

		LinearLayout llNepseSelected = (LinearLayout) findViewById(R.id.ll_brokers);
		llNepseSelected.setBackgroundColor(Color.argb(255, 151, 27, 30));

		if (new AppEssentials().checkConnection(getApplicationContext())) {
			new BrokersAsyncTask().execute(url_all_brokers);
		} else {
			Toast.makeText(getApplicationContext(),
					"No internet connection available, please try again later",
					Toast.LENGTH_SHORT).show();

			whatIfWeDontHaveInternet();
		}
	}

	@Override
	protected void onDestroy() {
		// A fetch still running must not leave its waiting dialog on this window.
		if (dialog != null) dialog.dismiss();
		super.onDestroy();
	}

	// This function gets the string from the database if we don't have a
	// working internet connection; since we have saved it there
	private void whatIfWeDontHaveInternet() {
		dbHelper = NepseSingleton.getDatabaseHelper();
		String data = "starting data";
		// The loop keeps only the last row's data column; with no rows, data stays "starting
		// data", which does not parse as JSON, so the list stays empty and no toast appears.
		Cursor cursor = dbHelper.getData("broker_info");
		if (cursor != null && cursor.moveToFirst()) {
			do { // used do while, to move through all items of cursor
				data = cursor.getString(cursor.getColumnIndex("data"));
				Log.d("NEPSE Exchange Rates",
						data + " columns" + cursor.getColumnCount()
								+ " columns and rows:" + cursor.getCount()); 
			} while (cursor.moveToNext());
		}
		dbHelper.close();
		if (cursor != null) {
			cursor.close();
		}
		populateUsingThisString(data);
		
	}

	/**
	 * Fetches on a background thread, while onPreExecute and onPostExecute run on the UI thread,
	 * so the dialog and the list are touched only there.
	 */
	private class BrokersAsyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new Dialog(context,
					R.style.CustomDialogTheme);
			dialog.setContentView(R.layout.waiting_ball_of_death);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... urls) {
			return JSONFeedReader.readJSONFeed(urls[0]);// this has the entire sets of
											// fields
		}

		@Override
		protected void onPostExecute(String result) {
			populateUsingThisString(result); // this function prints out all the
												// details
			// Caches the raw response under the key whatIfWeDontHaveInternet reads, so the next
			// offline start shows this data; a failed fetch keeps the last good copy.
			if (result != null) {
				dbHelper = NepseSingleton.getDatabaseHelper();
				dbHelper.updateThisThing("broker_info", result,
						"3 16 pm on saturday");
				dbHelper.close();
			}
			dialog.dismiss();
		}
	}

	/**
	 * Holds only the last row object built by populateUsingThisString, since each new row
	 * overwrites the same key.
	 */
	Bundle bundleToTakeIt = new Bundle();

	private void populateUsingThisString(String result) {
		entireListOfBrokers = result;
	
		if(result != null){
		
		try {
			// Expects [{broker_name, broker_info:[{telephone, address}, ...]}, ...]. For [{A, [b1,
			// b2]}, {B, [b3]}] the list gains A with b1's phone and address and code 1, then B
			// with b3 and code 2, and counter ends at 3. A broker with an empty broker_info adds
			// no row but still uses up a number.
			JSONArray brokersArray = new JSONArray(result);
			JSONObject allInformationOfBroker;
			JSONArray broker_info_array;
			for (int index = 0; index < brokersArray.length(); index++) {
				allInformationOfBroker = brokersArray
						.getJSONObject(index);
				String brokerName = brokersArray.getJSONObject(index)
						.getString("broker_name");

				broker_info_array = allInformationOfBroker
						.getJSONArray("broker_info");

				for (int index_inside = 0; index_inside < broker_info_array.length(); index_inside++) {
					JSONObject sendThisToAdapterJSONObject = new JSONObject();
					JSONObject insideBrokerInformation = broker_info_array
							.getJSONObject(index_inside);
					sendThisToAdapterJSONObject.put("name", brokerName);
					sendThisToAdapterJSONObject.put("telephone",
							insideBrokerInformation.getString("telephone"));
					sendThisToAdapterJSONObject.put("broker_code", counter + "");
					sendThisToAdapterJSONObject.put("address",
							insideBrokerInformation.getString("address"));
					Log.d("index inside",
							sendThisToAdapterJSONObject.toString());
					bundleToTakeIt.putString("thisIsToBeTaken",
							sendThisToAdapterJSONObject.toString());

					// only the first branch of each broker goes into the list
					if (index_inside == 0) {
						brokersArrayList.add(sendThisToAdapterJSONObject);

					}
				}
				counter++;
				brokersAdapter.notifyDataSetChanged();

			}
			Log.d("NEPSE bundle of brokers",
					bundleToTakeIt.getString("thisIsToBeTaken"));
		} catch (Exception e) {
			// Reached on malformed text or any missing key; rows added before the failure stay in
			// the list.
			e.printStackTrace();
		}}
		else{
			// With a null result the list is left as it was and only this toast is shown.
			Toast.makeText(getApplicationContext(), "Internet connection was lost.",
					Toast.LENGTH_SHORT).show();

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportActionBar().setHomeButtonEnabled(true);
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.activity_main, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Returning false for unhandled items lets the framework pass them on to other handlers.
		boolean flag = true;
		switch (item.getItemId()) {

		case R.id.refresh:
			RefreshThePage();

			break;
		case android.R.id.home:

			mSlideHolder.toggle();
			break;
		default:
			flag = false;
			break;
		}
		return flag;

	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position,
			long id) {
		String broker_name = null;

		try {
			// The row keeps only the name, so the full record is recovered by name below; if this
			// lookup throws, broker_name stays null.
			broker_name = brokersArrayList.get(position).get("name").toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		getBranchesOfThisBrokerName(broker_name);
		Intent sendingIntent = new Intent(this, BrokerDetails.class);
		sendingIntent.putExtra("broker_details", descriptionToTakeToTheOtherSide);
		startActivity(sendingIntent);

	}

	String descriptionToTakeToTheOtherSide;

	private void getBranchesOfThisBrokerName(String broker_name) {

		try {
			// Takes the first broker whose name matches ignoring case; if none matches or parsing
			// fails, descriptionToTakeToTheOtherSide keeps its previous value, and onItemClick
			// sends that value.
			JSONArray allInformation = new JSONArray(entireListOfBrokers);
			for (int i = 0; i < allInformation.length(); i++) {
				Log.d("NEPSE trynna match the brokers", broker_name);
				if (allInformation.getJSONObject(i).getString("broker_name")
						.equalsIgnoreCase(broker_name)) {
					Log.d("NEPSE brokers found a match",
							allInformation.getJSONObject(i).toString());
					descriptionToTakeToTheOtherSide = allInformation
							.getJSONObject(i).toString();
					return;
				}
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}
	}

	public void RefreshThePage() {

		if (new AppEssentials().checkConnection(getApplicationContext())) {
			// Clears the rows and resets counter before the new fetch so codes restart at 1; when
			// offline nothing is cleared and the current rows stay.
			brokersArrayList.clear();
			brokersAdapter.clear();
			counter = 1;
			new BrokersAsyncTask().execute(url_all_brokers);
			Toast.makeText(getApplicationContext(), "Refreshing",
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getApplicationContext(), "No Internet Connection",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Each of these View-argument methods opens one other activity on top of this one; the View is
	 * not used.
	 */
	public void LiveShares(View v) {
		startActivity(new Intent(this, NepseStartingPlace.class));
	}

	public void TopPlayers(View v) {
		startActivity(new Intent(this, TurnOvers.class));
	}

	public void MarketSummary(View v) {

		startActivity(new Intent(this, MarketInformation.class));
	}

	public void StatusAndIndices(View v) {

		startActivity(new Intent(this, StatusAndIndices.class));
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

	public void Companies(View view) {
		startActivity(new Intent(this, ListedCompanies.class));
	}

	public void ShareCalculator(View view) {
		startActivity(new Intent(this, ShareCalculator.class));

	}

	public void contactUs(View view) {
		startActivity(new Intent(this, ContactUs.class));
	}

	/**
	 * Toggles the slide-out panel instead of opening a screen.
	 */
	public void showBrokersList(View view) {
		mSlideHolder.toggle();
	}

	public void FinancialNews(View v) {

		startActivity(new Intent(this, NewsNepse.class));
	}
}

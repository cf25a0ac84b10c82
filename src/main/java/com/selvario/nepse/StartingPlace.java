/*
 * Runs the home screen: it shows the NEPSE index and opens the other screens from button handlers.
 * With a connection, onCreate registers for push messages, saves the listed companies to
 * preferences and fetches the index. The fetched index is stored in the database under
 * "live_value" and shown; offline, the last stored value is shown along with a dialog. While
 * taskStatus is true, each finished index fetch and each onResume schedule another fetch 60
 * seconds later on refreshHandler. onPause and onStop clear that schedule.
 */
package com.selvario.nepse;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartingPlace extends SherlockActivity {
	/**
	 * Passed to GCMHelper when registering.
	 */
	private static String SENDER_ID = "YOUR_GCM_SENDER_ID";
	String regid, nepseString;
	/**
	 * Only this first task is referenced; later fetches are created inside the refresh runnable,
	 * so cancel() in onPause and onStop reaches only this one.
	 */
	NepseCurrentReaderAsyncTask nepseupdatingtask;
	/**
	 * True from onResume until onPause or onStop; the fetch task checks it before scheduling the
	 * next refresh.
	 */
	boolean taskStatus;
	TextView nepse_index, nepse_current_status, nepse_current, nepse_points_change, nepse_percent_change, tvDate;
	DatabaseHelper dbHelper;
	List<String> everyCompany = new ArrayList<String>();
	private String rootPath, allCompaniesPath;
	/**
	 * Counts scheduled refreshes, and is only logged.
	 */
	int counter = 0;
	Handler refreshHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootPath = AppEssentials.ServerAddress();
		nepseupdatingtask = new NepseCurrentReaderAsyncTask();
		allCompaniesPath = rootPath + "/stock_app/listed_companies";
		taskStatus = true;
		setContentView(R.layout.starting_xml);
		nepse_index = (TextView) findViewById(R.id.tvNepseCurrent);
		nepse_current = (TextView) findViewById(R.id.tvNepseCurrent);
		nepse_points_change = (TextView) findViewById(R.id.tvPointsChange);
		nepse_percent_change = (TextView) findViewById(R.id.tvPercentageChange);
		nepse_current_status = (TextView) findViewById(R.id.nepse_status);
		nepseString = AppEssentials.ServerAddress() + "/stock_app/nepse";
		tvDate = (TextView) findViewById(R.id.tv_date_nepse);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.black)));
		// Load the live data only when a connection is available.
		if (new AppEssentials().checkConnection(getApplicationContext())) {
			// Registers for push messages, then starts the companies and index fetches in
			// parallel.
			registerForNotification();
			new GetAllListedCompanies().execute(allCompaniesPath);
			nepseupdatingtask.execute(nepseString);
		} else {
			whatIfWeDontHaveInternet();
			tellUserHesUsingItOffline();
		}
	}

	protected void tellUserHesUsingItOffline() {
		final Dialog dialog_offline_use = new Dialog(this);
		dialog_offline_use.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog_offline_use.setContentView(R.layout.your_using_nepse_offline);
		Button dismiss = (Button) dialog_offline_use.findViewById(R.id.btn_dismiss);
		Button connectButton = (Button) dialog_offline_use.findViewById(R.id.btn_open_wifi_settings);
		dismiss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_offline_use.dismiss();
			}
		});
		connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the system Wi-Fi picker by its action string, then closes the dialog.
				startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
				dialog_offline_use.dismiss();
			}
		});
		dialog_offline_use.setCancelable(true);
		dialog_offline_use.show();
	}

	/**
	 * Walks every row stored under "live_value" and keeps the data of the last one. With no rows
	 * the string stays empty, the parse in populateUsingThisForLiveString fails, and the views
	 * keep their text.
	 */
	private void whatIfWeDontHaveInternet() {
		dbHelper = NepseSingleton.getDatabaseHelper();
		Cursor newCursor = dbHelper.getData("live_value");
		String newData = "";
		if (newCursor != null && newCursor.moveToFirst()) {
			do {
				newData = newCursor.getString(newCursor.getColumnIndex("data"));
				Log.d("NEPSE Exchange Rates", newData + " columns" + newCursor.getColumnCount() + " columns and rows:" + newCursor.getCount());
			} while (newCursor.moveToNext());
		}
		dbHelper.close();
		if (newCursor != null) newCursor.close();
		populateUsingThisForLiveString(newData);
	}

	// On API level < 5, to catch the back button, you have to override the
	// onKeyDown() method.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (Integer.parseInt(Build.VERSION.SDK) < 5 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Sends the user to the launcher; this activity stays in its task rather than finishing.
	 */
	@Override
	public void onBackPressed() {
		// Go to the home screen instead of closing this activity.
		Intent setIntent = new Intent(Intent.ACTION_MAIN);
		setIntent.addCategory(Intent.CATEGORY_HOME);
		setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(setIntent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The flag is cleared first so that a fetch finishing later on the main thread does not
		// schedule again. removeCallbacksAndMessages drops any refresh already pending.
		taskStatus = false;
		nepseupdatingtask.cancel(true);
		refreshHandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onStop() {
		super.onStop();
		taskStatus = false;
		nepseupdatingtask.cancel(true);
		refreshHandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		taskStatus = true;
		ShouldRefreshTheNepseStuff(taskStatus);
	}

	/**
	 * When the flag is true and a connection exists, one fetch is scheduled after 60000 ms;
	 * otherwise the cached value is shown again. For example, losing the connection between
	 * refreshes falls back to the stored database value.
	 */
	public void ShouldRefreshTheNepseStuff(boolean statusShouldIRefreshTime) {
		if (statusShouldIRefreshTime == true && new AppEssentials().checkConnection(this)) {
			// One pending refresh at a time: onResume and each finished fetch re-arm the same one.
			refreshHandler.removeCallbacksAndMessages(null);
			refreshHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					new NepseCurrentReaderAsyncTask().execute(nepseString);
				}
			}, 60000); // 1000 = 1 second.
			counter++;
		} else {
			whatIfWeDontHaveInternet();
		}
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

	public void selectCompanies(View view) {
		startActivity(new Intent(this, SelectCompaniesForWidget.class));
	}

	public void ShareCalculator(View view) {
		startActivity(new Intent(this, ShareCalculator.class));
	}

	public void showBrokersList(View view) {
		startActivity(new Intent(this, BrokersList.class));
	}

	public void contactUs(View v) {
		startActivity(new Intent(this, ContactUs.class));
	}

	/**
	 * Expects a "data" array with at least four strings, plus "status" and "date". Any parse error
	 * returns before a view changes. A "-" anywhere in the points or percent text picks red and a
	 * down arrow; otherwise it uses green (0, 130, 0) and an up arrow. For example, "-12.5" shows
	 * in red, and "12.5" in green. The percent sign is added before the arrow, and the date is
	 * shown in parentheses only when it is not empty.
	 */
	private void populateUsingThisForLiveString(String result) {
		String string_index = "", string_status = "", string_points = "", string_percent = "", openCloseStatusString = "";
		String date = "";
		try {
			JSONObject nepseValue = new JSONObject(result);
			JSONArray data = nepseValue.getJSONArray("data");
			string_index = data.getString(0).toString();
			string_status = data.getString(1).toString();
			string_points = data.getString(2).toString();
			string_percent = data.getString(3).toString();
			openCloseStatusString = nepseValue.getString("status");
			date = nepseValue.getString("date");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		nepse_current_status.setText(openCloseStatusString);
		nepse_index.setText(string_index);
		nepse_current.setText(string_status);
		nepse_points_change.setText(string_points);
		nepse_percent_change.setText(string_percent + "%");
		if (date.length() != 0) tvDate.setText("(" + date + ")");
		if (string_points.contains("-")) {
			nepse_points_change.append(getString(R.string.down_arrow));
			nepse_points_change.setTextColor(Color.RED);
			nepse_current.setTextColor(Color.RED);
		} else {
			nepse_points_change.append(getString(R.string.up_arrow));
			nepse_points_change.setTextColor(Color.argb(255, 0, 130, 0));
			nepse_current.setTextColor(Color.argb(255, 0, 130, 0));
		}
		if (string_percent.contains("-")) {
			nepse_percent_change.append(getString(R.string.down_arrow));
			nepse_percent_change.setTextColor(Color.RED);
		} else {
			nepse_percent_change.append(getString(R.string.up_arrow));
			nepse_percent_change.setTextColor(Color.argb(255, 0, 130, 0));
		}
	}

	public void loadNews(View v) {
		startActivity(new Intent(this, NewsNepse.class));
	}

	/**
	 * Each entry becomes "name  :  symbol" and is saved as the list's toString form, such as "[A
	 * :  B, C  :  D]". On a parse error, the entries read so far are still saved. everyCompany is
	 * never cleared, so repeated runs in one activity instance add to it.
	 */
	private class GetAllListedCompanies extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			return JSONFeedReader.readJSONFeed(urls[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				try {
					JSONArray liveValues = new JSONArray(result);
					JSONObject jb;
					for (int index = 0; index < liveValues.length(); index++) {
						jb = liveValues.getJSONObject(index);
						String name = jb.getString("name"), symbol = jb.getString("symbol"), whatToAdd = name + "  :  " + symbol;
						everyCompany.add(whatToAdd.trim());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				SharedPreferences listedCompanies = getApplicationContext().getSharedPreferences("listedCompanies", MODE_PRIVATE);
				SharedPreferences.Editor listedCompaniesEditor = listedCompanies.edit();
				listedCompaniesEditor.putString("listedCompanies", everyCompany.toString());
				listedCompaniesEditor.commit();
			}
		}
	}

	/**
	 * Stores the raw result, updates the views, and then reschedules while taskStatus holds. A
	 * null result skips storing but still reschedules.
	 */
	public class NepseCurrentReaderAsyncTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			return JSONFeedReader.readJSONFeed(urls[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				dbHelper = NepseSingleton.getDatabaseHelper();
				dbHelper.updateThisThing("live_value", result, "3 16 pm on saturday");
				dbHelper.close();
				populateUsingThisForLiveString(result);
				Log.d("NEPSE Starting values", result);
			}
			if (taskStatus) ShouldRefreshTheNepseStuff(taskStatus);
			Log.i("thread ran ", counter + " times.");
		}
	}

	/**
	 * Registers in the background only when the stored registration ID is empty.
	 */
	private void registerForNotification() {
		if (new AppEssentials().checkConnection(getApplicationContext())) {
			Context context = getApplicationContext();
			GCMHelper helper = new GCMHelper(context, SENDER_ID);
			regid = helper.getRegistrationId(context);
			Log.i("RegId yp", regid + " this reg id");
			if (regid.length() == 0) helper.registerBackground();
		}
	}
}

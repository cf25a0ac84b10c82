/*
 * Shows the live trading screen: a list of traded stocks backed by items, a summary of the index
 * with its change, and one stored ad image. onCreate binds the views. When a connection is
 * available it starts two AsyncTasks, and each one, on success, stores its fetched text in the
 * database under live_trading or live_value and then renders it. Without a connection,
 * whatIfWeDontHaveInternet renders the last stored text for those same two keys instead. The list
 * renderer only appends, so RefreshThePage clears items before it fetches again. Tapping a row
 * opens StockDetailScreen for that row's stock.
 */
package com.selvario.nepse;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuInflater;
import com.agimind.widget.SlideHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NepseStartingPlace extends SherlockActivity implements AdapterView.OnItemClickListener {
	private String rootPath = AppEssentials.ServerAddress();
	/**
	 * Field initializers run in declaration order, so rootPath must stay above the two paths built
	 * from it. Going by how each result is rendered, nepsePath yields the index summary and url
	 * yields the list of traded stocks.
	 */
	private String nepsePath = rootPath + "/stock_app/nepse";
	String url = rootPath + "/stock_app/live/";
	TextView nepse_index, nepse_current, nepse_points_change,
			nepse_percent_change, nepse_current_status, tvDate;
	SlideHolder mSlideHolder;
	private ListView listView;
	ArrayList<JSONObject> items;
	NepseLiveInfoAdapter nepseLiveInfoAdapter;
	/**
	 * The inner AsyncTask builds its waiting dialog with this activity as the context.
	 */
	Context context = this;
	/**
	 * Set by NepseCurrentReaderAsyncTask before each summary fetch and shared with onDestroy,
	 * which dismisses it; null until the first summary fetch starts.
	 */
	Dialog dialog = null;
	ImageView slideShow;
	/**
	 * Shared by both fetch tasks, so a lost connection is reported with a single toast. It is
	 * never set back to false in this class, so later failures, even after a refresh, stay silent.
	 */
	Boolean shouldIShowToastYetAgain = false;

	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		nepse_index = (TextView) findViewById(R.id.nepse_index);
		nepse_current = (TextView) findViewById(R.id.nepse_current);
		nepse_points_change = (TextView) findViewById(R.id.nepse_point_change);
		nepse_percent_change = (TextView) findViewById(R.id.nepse_percentage_change);
		nepse_current_status = (TextView) findViewById(R.id.nepse_current_market_status);
		tvDate = (TextView) findViewById(R.id.nepse_date_live);
		// action bar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
				.getColor(R.color.red_dark_background)));
		LinearLayout llNepseSelected = (LinearLayout) findViewById(R.id.ll_live_trading);
		llNepseSelected.setBackgroundColor(Color.argb(255, 151, 27, 30));
		listView = (ListView) findViewById(R.id.listview_live);

		// items is the list the adapter shows, so later code adds to or clears items and then
		// notifies the adapter rather than building a new list.
		items = new ArrayList<JSONObject>();

		nepseLiveInfoAdapter = new NepseLiveInfoAdapter(this, R.layout.nepse_live, items);
		listView.setAdapter(nepseLiveInfoAdapter);
		listView.setOnItemClickListener(this);
		listView.requestFocus();

		mSlideHolder = (SlideHolder) findViewById(R.id.slideHolder);

		// the live ads the splash stored: each image under nepse_data/live, its link as its name + "Link"
		slideShow = (ImageView) findViewById(R.id.imgViewLiveAd);
		File[] ads = new File(Environment.getExternalStorageDirectory() + "/nepse_data/live").listFiles();
		if (ads != null && ads.length > 0) {
			// File.compareTo orders by path name, so the ads keep a stable alphabetical order and
			// index 0 holds the first name. The two arrays below share that order, so
			// imageLinksArray[i] is the link of imageArray[i].
			Arrays.sort(ads);
			SharedPreferences nepsePrefs = getSharedPreferences("nepsePrefs", MODE_PRIVATE);
			imageArray = new String[ads.length];
			imageLinksArray = new String[ads.length];
			for (int i = 0; i < ads.length; i++) {
				imageArray[i] = ads[i].getPath();
				// A file with no stored link gets an empty string.
				imageLinksArray[i] = nepsePrefs.getString(ads[i].getName() + "Link", "");
			}
			// Only the image at currentImageIndex, which is 0 here, is decoded. When the folder is
			// missing or empty, the view keeps its layout visibility and both arrays stay null.
			slideShow.setImageBitmap(BitmapFactory.decodeFile(imageArray[currentImageIndex]));
			slideShow.setVisibility(View.VISIBLE);
		}

		// Both fetches start together and may finish in either order; each task renders only its
		// own part, so neither waits on the other.
		if (new AppEssentials().checkConnection(getApplicationContext())) {

			new LiveNepseStuffs().execute(url);
			new NepseCurrentReaderAsyncTask().execute(nepsePath);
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

	DatabaseHelper dbHelper;

	/**
	 * Offline fallback: renders whatever the last successful fetches stored, or leaves the screen
	 * empty if nothing readable was stored.
	 */
	private void whatIfWeDontHaveInternet() {
		dbHelper = NepseSingleton.getDatabaseHelper();
		Cursor c = dbHelper.getData("live_trading");
		String data = "starting data";
		// Every row is walked but only the last row's data is kept. With no rows, data stays
		// "starting data", which is not JSON, so populateUsingThisString logs the error and the
		// list stays empty.
		if (c != null && c.moveToFirst()) {
			do {
				data = c.getString(c.getColumnIndex("data"));
				Log.d("NEPSE Exchange Rates", data + " columns" + c.getColumnCount()
						+ " columns and rows:" + c.getCount());

			} while (c.moveToNext());

		}
		dbHelper.close();
		if (c != null) c.close();

		populateUsingThisString(data);
		
		dbHelper = NepseSingleton.getDatabaseHelper();
		Cursor c1 = dbHelper.getData("live_value");
		String data1 = "starting data";
		if (c1 != null && c1.moveToFirst()) {
			do {
				data1 = c1.getString(c1.getColumnIndex("data"));
				Log.d("NEPSE Exchange Rates", data1 + " columns" + c1.getColumnCount()
						+ " columns and rows:" + c1.getCount());

			} while (c1.moveToNext());

		}
		dbHelper.close();
		if (c1 != null) c1.close();

		// Likewise, an unparsable value here leaves the summary fields as they are.
		populateUsingThisForLiveString(data1);
		
	}

	/**
	 * Appends each element of a JSON array of objects to items and then notifies the adapter. It
	 * never clears, so a caller that wants fresh content must clear items first, as RefreshThePage
	 * does. Input that is not a JSON array is logged and leaves the list as it was.
	 */
	private void populateUsingThisString(String result) {
		try {

			JSONArray ja = new JSONArray(result);
			for (int i = 0; i < ja.length(); i++) {

				items.add(ja.getJSONObject(i));

			}

			nepseLiveInfoAdapter.notifyDataSetChanged();
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Expects data[0..3] to be index, current value, point change and percent change. On a parse
	 * error the views keep what they showed.
	 */
	private void populateUsingThisForLiveString(String result) {
		String string_index = "";
		String string_status = "";
		String string_points = "";
		String string_percent = "";
		String openCloseStatusString = "";
		String date = "";

		try {
			// Besides data[0..3], the object must carry status and date keys; lacking either one
			// also counts as a parse error.
			JSONObject jo = new JSONObject(result);
			JSONArray ja = jo.getJSONArray("data");
			string_index = ja.getString(0).toString();
			string_status = ja.getString(1).toString();
			string_points = ja.getString(2).toString();
			string_percent = ja.getString(3).toString();
			openCloseStatusString = jo.getString("status");
			date = jo.getString("date");

		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		nepse_current_status.setText(openCloseStatusString);
		nepse_index.setText(string_index);
		nepse_current.setText(string_status);
		nepse_points_change.setText(string_points);
		// The percent sign goes in before the arrow is appended below, so -0.5 shows as -0.5%
		// followed by the down arrow.
		nepse_percent_change.setText(string_percent + "%");
		// An empty date leaves tvDate showing its previous text rather than empty parentheses.
		if(date.length() == 0){
			
		}else{
			tvDate.setText("(" + date + ")");
		}
		

		// Direction comes only from a minus sign in the text. For example, -12.3 turns the change
		// and the current value red with a down arrow, while 0 or 5.2 both turn them dark green
		// with an up arrow. Each arrow is appended after setText, so every render shows exactly
		// one arrow.
		if (string_points.contains("-")) {

			nepse_points_change.append(getString(R.string.down_arrow));
			nepse_points_change.setTextColor(Color.RED);
			nepse_current.setTextColor(Color.RED);

		} else {
			nepse_points_change.append(getString(R.string.up_arrow));
			nepse_points_change.setTextColor(Color.argb(255, 0, 130, 0));
			nepse_current.setTextColor(Color.argb(255, 0, 130, 0));

		}
		// The percent field is tested on its own text and only its own color changes;
		// nepse_current follows the points sign alone.
		if (string_percent.contains("-")) {
			nepse_percent_change.append(getString(R.string.down_arrow));
			nepse_percent_change.setTextColor(Color.RED);
		} else {
			nepse_percent_change.append(getString(R.string.up_arrow));
			nepse_percent_change.setTextColor(Color.argb(255, 0, 130, 0));

		}
	}

/**
 * Fetches the traded-stock list off the UI thread. onPostExecute runs on the UI thread, where a
 * result is saved under live_trading before it is rendered, so the offline path can show it later.
 */
private class LiveNepseStuffs extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... urls) {

			return JSONFeedReader.readJSONFeed(urls[0]);

		}

		protected void onPostExecute(String result) {

			// A null result is taken as a failed fetch, and the list then keeps whatever it
			// already held.
			if (result != null) {
				dbHelper = NepseSingleton.getDatabaseHelper();
				dbHelper.updateThisThing("live_trading", result, " no date needed ");
				dbHelper.close();
				populateUsingThisString(result);
			} else {// if there is an error
				if (!shouldIShowToastYetAgain) {
					Toast.makeText(getApplicationContext(),
							"Internet connection was lost.", Toast.LENGTH_SHORT)
							.show();
					shouldIShowToastYetAgain = true;
				}
			}
		}

	} // end of LiveNepseStuffs AsyncTask Class

	/**
	 * Fetches the index summary while a waiting dialog is shown, and saves the text under
	 * live_value, the key the offline path reads.
	 */
	public class NepseCurrentReaderAsyncTask extends
			AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new Dialog(context, R.style.CustomDialogTheme);
			dialog.setContentView(R.layout.waiting_ball_of_death);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... urls) {
			return JSONFeedReader.readJSONFeed(urls[0]);

		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog is closed first, on success and on failure alike.
			dialog.cancel();
			if (result != null) {

				dbHelper = NepseSingleton.getDatabaseHelper();
				dbHelper.updateThisThing("live_value", result, "3 16 pm on saturday");
				dbHelper.close();
								populateUsingThisForLiveString(result);
			} else {
				if (!shouldIShowToastYetAgain) {
					Toast.makeText(getApplicationContext(),
							"Internet connection was lost.", Toast.LENGTH_SHORT)
							.show();
					shouldIShowToastYetAgain = true;
				}
			}

		}

	} // end of NepseCurrent AsyncTask Class

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {

		String this_stock = null;
		try {
			// position indexes items directly because items is the adapter's own list. A row
			// without a stock key makes get throw JSONException, so a null extra is sent to
			// StockDetailScreen.
			this_stock = items.get(position).get("stock").toString();
		} catch (JSONException e) {
			this_stock = null;
			e.printStackTrace();
		}
		Intent sendingIntent = new Intent(this, StockDetailScreen.class);
		sendingIntent.putExtra("stock", this_stock);
		startActivity(sendingIntent);

	}

	
	 //insert menu items in actionbar
	 
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.activity_main, menu);
		return true;
	}

	/*
	 * get the id of the user's selected item in actionbar
	 */
	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		// Returning false for unknown items lets the framework handle them.
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			mSlideHolder.toggle();
			break;

		case R.id.refresh:
			RefreshThePage();
			break;

		default:
			handled = false;
			break;
		}

		return handled;
	}

	/**
	 * Blanks the summary texts, though not tvDate, and empties the list before refetching, because
	 * populateUsingThisString would otherwise append the new rows after the old ones. When
	 * offline, nothing is cleared.
	 */
	public void RefreshThePage() {
		if (new AppEssentials().checkConnection(getApplicationContext())) {

			items.clear();
			nepseLiveInfoAdapter.clear();
			nepse_index.setText(" ");
			nepse_current.setText(" ");
			nepse_points_change.setText(" ");
			nepse_percent_change.setText(" ");
			nepse_current_status.setText(" ");
			new LiveNepseStuffs().execute(url);
			new NepseCurrentReaderAsyncTask().execute(nepsePath);
			Toast.makeText(getApplicationContext(), "Refreshing",
					Toast.LENGTH_SHORT).show();
		} else {

			Toast.makeText(getApplicationContext(), "No Internet Connection",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * This screen is the live-shares destination, so its own menu entry only toggles the slide
	 * menu instead of starting a new activity.
	 */
	public void LiveShares(View v) {

		mSlideHolder.toggle();
	}

	public void TopPlayers(View v) {

		Intent i = new Intent(this, TurnOvers.class);
		startActivity(i);
	}

	public void MarketSummary(View v) {

		Intent i = new Intent(this, MarketInformation.class);
		startActivity(i);

	}

	public void StatusAndIndices(View v) {

		Intent i = new Intent(this, StatusAndIndices.class);
		startActivity(i);

	}

	public void GoldFuelSilver(View v) {

		Intent i = new Intent(this, GoldSilverFuel.class);
		startActivity(i);

	}

	public void ExchangeRates(View v) {

		Intent i = new Intent(this, ExchangeRates.class);
		startActivity(i);

	}

	public void Login(View v) {

		Intent i = new Intent(this, LoginActivity.class);
		startActivity(i);

	}

	public void Companies(View view) {

		Intent i = new Intent(this, ListedCompanies.class);
		startActivity(i);

	}
	
	public void FinancialNews(View v) {

		Intent i = new Intent(this, NewsNepse.class);
		startActivity(i);
	}
	
	public void ShareCalculator(View view) {

		Intent i = new Intent(this, ShareCalculator.class);
		startActivity(i);

	}
	
	public void showBrokersList(View view) {

		Intent i = new Intent(this, BrokersList.class);
		startActivity(i);

	}
	public void contactUs(View view) {

		Intent i = new Intent(this, ContactUs.class);
		startActivity(i);

	}

	
	/**
	 * These fields are declared here but initialized at construction, before onCreate fills the
	 * arrays, so their placement does not reset them. currentImageIndex is not changed in this
	 * class, so the first sorted ad is the one both shown and linked.
	 */
	private int currentImageIndex = 0;
	private String[] imageArray = null; 
	private String[] imageLinksArray = null; 
	
	public void showAd(View view) {
		// The modulo keeps the index inside the link array; the link chosen is the one stored
		// beside the displayed image.
		String url = imageLinksArray[currentImageIndex % imageLinksArray.length];
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

}// end of the class

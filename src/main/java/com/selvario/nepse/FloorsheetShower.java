/*
 * Shows the floorsheet for one stock. onCreate reads the stock id and display name from the
 * launching intent and binds an empty list to the adapter. When a connection is available, it
 * starts a background fetch from the server's floorsheet path for that id. When the fetch returns,
 * each transaction array becomes a keyed JSONObject appended to the shared items list, and the
 * header views get the date, totals, name and row count. Tapping a row passes that row's six
 * values, with the stock id and name, to a detail screen.
 */
package com.selvario.nepse;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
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

public class FloorsheetShower extends SherlockActivity implements
		AdapterView.OnItemClickListener {

	TextView tvDate, tvTotAmt, tvTotQty, tvNameOfBank, tvTotalTransactions;
	String stock_name, bankName;
	ListView listView;
	FloorSheetKoAdapter floorAdapter;
	JSONArray jo;
	/**
	 * Backing list shared with floorAdapter: onPostExecute appends rows, and onItemClick reads
	 * them back by list position, so positions match the order rows were parsed.
	 */
	ArrayList<JSONObject> items;
	/**
	 * Values of the last tapped row; each click overwrites them just before they go into the
	 * detail intent.
	 */
	String dateString, amtString, qtyString, trans_no, buying_broker,
			selling_broker, share_qty, rate, amount;
	private String rootPath = AppEssentials.ServerAddress();

	private SlideHolder mSlideHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.floorsheet);

		tvNameOfBank = (TextView) findViewById(R.id.tvNameOfBank);
		tvDate = (TextView) findViewById(R.id.tvDate);
		tvTotQty = (TextView) findViewById(R.id.tvTotQty);
		tvTotAmt = (TextView) findViewById(R.id.tvTotAmt);
		listView = (ListView) findViewById(R.id.lv_floorSheet);
		tvTotalTransactions = (TextView) findViewById(R.id.tvTotTrans);
		items = new ArrayList<JSONObject>();
		Intent gettingIntent = getIntent();
		this.stock_name = gettingIntent.getStringExtra("id");
		this.bankName = gettingIntent.getStringExtra("name");
		// The adapter is given the items list itself, so rows appended later appear once
		// notifyDataSetChanged is called.
		floorAdapter = new FloorSheetKoAdapter(this,
				R.layout.row_floor_sheet, items);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.red_dark_background)));
		listView.setAdapter(floorAdapter);
		listView.setOnItemClickListener(this);
		listView.requestFocus();
		
		mSlideHolder = (SlideHolder) findViewById(R.id.slideHolder);

		// The fetch only starts when checkConnection reports a connection; otherwise a toast is
		// shown and the list stays empty.
		if (new AppEssentials().checkConnection(getApplicationContext())) {
			// For a stock id "ABC" this gives rootPath followed by "/stock_app/floorsheet/ABC".
			String url = rootPath + "/stock_app/floorsheet/" + stock_name;
			new FloorSheetAsyncTask().execute(url);
		} else {
			Toast.makeText(getApplicationContext(),
					"No internet connection available, please try again later",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		try {
			// The keys read here are the ones written for each row in onPostExecute.
			this.trans_no = items.get(position).getString("TrNo").toString();
			this.buying_broker = items.get(position).getString("BuyerBroker").toString();
			this.selling_broker = items.get(position).getString("SellerBroker").toString();
			this.share_qty = items.get(position).getString("ShareQty").toString();
			this.rate = items.get(position).getString("Rate").toString();
			this.amount = items.get(position).getString("Amount").toString();
		} catch (JSONException e) {

			e.printStackTrace();
		}

		Intent intent = new Intent(FloorsheetShower.this,
				FloorSheetDetailed.class);
		intent.putExtra("stock_name", stock_name);
		intent.putExtra("name", bankName);
		intent.putExtra("trans_no", trans_no);
		intent.putExtra("buying_broker", buying_broker);
		intent.putExtra("selling_broker", selling_broker);
		intent.putExtra("share_qty", share_qty);
		intent.putExtra("rate", rate);
		intent.putExtra("amount", amount);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Enabling the home button is what lets onOptionsItemSelected receive android.R.id.home.
		getSupportActionBar().setHomeButtonEnabled(true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false for any other id leaves that item to the framework.
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			mSlideHolder.toggle();
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}
	
	/**
	 * This and the handlers below take the clicked View and start one screen each with a plain
	 * intent and no extras.
	 */
	public void LiveShares(View v) {
		Intent intent = new Intent(this, NepseStartingPlace.class);
		startActivity(intent);
	}

	public void showBrokersList(View view) {
		Intent i = new Intent(this, BrokersList.class);
		startActivity(i);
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
	
	public void ExchangeRates(View v) {
		Intent intent = new Intent(this, ExchangeRates.class);
		startActivity(intent);
	}

	public void Login(View v) {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}
	
	
	public void Companies(View view) {
		Intent i = new Intent(this, ListedCompanies.class);
		startActivity(i);
	}
	
	public void ShareCalculator(View view) {
		Intent i = new Intent(this, ShareCalculator.class);
		startActivity(i);
	}
	
	public void contactUs(View view) {
		Intent i = new Intent(this, ContactUs.class);
		startActivity(i);
	}

	public void FinancialNews(View v) {
		Intent intent = new Intent(this, NewsNepse.class);
		startActivity(intent);
	}
	
	private class FloorSheetAsyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {
			// A null result is reported in onPostExecute as a lost connection.
			return JSONFeedReader.readJSONFeed(urls[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				try {
					JSONObject info = new JSONObject(result);
					dateString = info.getString("date");
					// Keeps only the first ten characters; a shorter date throws, which lands in
					// the catch below.
					dateString = dateString.substring(0, 10);
					amtString = info.getString("total_amount");
					qtyString = info.getString("total_quantity");
					JSONArray data = info.getJSONArray("transactions");
					// each transaction row is an array: TrNo, buyer, seller, qty, rate, amount
					for (int i = 0; i < data.length(); i++) {
						// Fields 0 to 5 map to TrNo, BuyerBroker, SellerBroker, ShareQty, Rate and
						// Amount. A row with fewer than six fields throws and ends parsing,
						// keeping the rows added so far.
						jo = data.getJSONArray(i);
						JSONObject jsonObject = new JSONObject();
						for (int j = 0; j < 1; j++) {
							jsonObject.put("TrNo", jo.getString(0));
							jsonObject.put("BuyerBroker", jo.getString(1));
							jsonObject.put("SellerBroker", jo.getString(2));
							jsonObject.put("ShareQty", jo.getString(3));
							jsonObject.put("Rate", jo.getString(4));
							jsonObject.put("Amount", jo.getString(5));

							items.add(jsonObject);
						}
					}
					// Redraws the list once, after all rows are appended.
					floorAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
					// Notifying again here shows any rows parsed before the failure.
					floorAdapter.notifyDataSetChanged();
					Toast.makeText(getApplicationContext(), "Error updating Data", Toast.LENGTH_SHORT).show();
				}
				// Runs after success and after failure; after a failure, any header value not yet
				// read keeps its earlier value, which is null on the first fetch.
				tvDate.setText(dateString);
				tvTotAmt.setText(amtString);
				tvTotQty.setText(qtyString);
				tvNameOfBank.setText(bankName);
				// The count is the list size, so three parsed rows show "3".
				tvTotalTransactions.setText("" + items.size());
			} else {
				Toast.makeText(getApplicationContext(),
						"Internet connection was lost.", Toast.LENGTH_SHORT)
						.show();
			}
		}

	}
}

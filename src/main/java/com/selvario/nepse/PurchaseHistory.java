/*
 * Loads the signed-in user's purchase history from the server and lists it, and a tap on a row
 * opens the details of that transaction. onCreate sets up an empty list and an adapter backed by
 * that same list. If a connection is available, it then posts email and password through
 * GetMeTheSellingHistory. The task's onPostExecute appends each object of the "buy_history" array
 * to the shared list and notifies the adapter. onItemClick reads fields from the tapped row's JSON
 * and passes them as extras. The other View methods are slide-menu navigation.
 */
package com.selvario.nepse;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import com.actionbarsherlock.view.MenuItem;
import com.agimind.widget.SlideHolder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistory extends SherlockActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Backed by the items list itself, so appending to items and calling notifyDataSetChanged is
	 * enough to refresh the list.
	 */
	HistoryOfBuyingSellingAdapter adapterHistoryWala;
	ListView listViewForSelling;
	/**
	 * tempJsonObject is left holding the last row appended, which is then logged.
	 */
	JSONObject sendingJsonObject, tempJsonObject;
	JSONArray theReceivedArray;
	SlideHolder mSlideHolder;
	ListView sellingListView;
	ArrayList<JSONObject> items;
	Intent gettingIntent;
	/**
	 * Overwritten on each row click with that row's values.
	 */
	String email, password, price, symbol, transactionNumber, date, note,
			broker, qty, typeOfShare, typeOfInvestment;

	Dialog dialog = null;
	Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selling_history);

		sellingListView = (ListView) findViewById(R.id.lv_selling_history);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
				.getColor(R.color.red_dark_background)));
		
		gettingIntent = getIntent();
		email = gettingIntent.getStringExtra("email");
		password = gettingIntent.getStringExtra("password");
		// putting the data taken from the server into a lv

		listViewForSelling = (ListView) findViewById(R.id.lv_selling_history);

		items = new ArrayList<JSONObject>();

		adapterHistoryWala = new HistoryOfBuyingSellingAdapter(this,
				R.layout.row_of_buying_selling, items);

		listViewForSelling.setAdapter(adapterHistoryWala);

		listViewForSelling.setOnItemClickListener(this);
		listViewForSelling.requestFocus();
		// end of putting the data taken from the server into a lv

		mSlideHolder = (SlideHolder) findViewById(R.id.slideHolder);

		LinearLayout llNepseSelected = (LinearLayout) findViewById(R.id.ll_my_portfolio);
		// Marks the portfolio entry in the slide menu with a fully opaque dark red (alpha 255).
		llNepseSelected.setBackgroundColor(Color.argb(255, 151, 27, 30));

		sendingJsonObject = new JSONObject();
		// Without a connection no request is sent and no dialog is shown, so the list stays empty
		// and only the toast appears.
		if (new AppEssentials().checkConnection(getApplicationContext())) {
			try {
				sendingJsonObject.put("email", email);
				sendingJsonObject.put("password", password);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			new GetMeTheSellingHistory().execute(sendingJsonObject);
		} else {
			Toast.makeText(getApplicationContext(),
					"No internet connection available, please try again later",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getSupportActionBar().setHomeButtonEnabled(true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Only the home item is handled, by toggling the slide menu; other ids return false.
		switch (item.getItemId()) {
		case android.R.id.home:

			mSlideHolder.toggle();

			handled = true;
			break;
		}

		return handled;
	}

	private class GetMeTheSellingHistory extends
			AsyncTask<JSONObject, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new Dialog(context, R.style.CustomDialogTheme);
			dialog.setContentView(R.layout.waiting_ball_of_death);
			dialog.show();
		}

		@Override
		protected String doInBackground(JSONObject... params) {
			JSONObject portfolioInfo = params[0];
			HttpClient client = new DefaultHttpClient();
			client = WebClientDevWrapper.wrapClient(client);

			HttpPost post = new HttpPost(AppEssentials.purchaseHistory());
			StringBuilder stringBuilder = new StringBuilder();

			try {
				StringEntity se = new StringEntity(portfolioInfo.toString(), "UTF-8");

				se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
						"application/json"));
				post.setEntity(se);

				HttpResponse response = client.execute(post);

				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();

				// A non-200 status skips reading, so the empty builder yields "".
				if (statusCode == 200) {
					HttpEntity entity = response.getEntity();
					InputStream inputStream = entity.getContent();
					try {
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(inputStream));
						String line;
						while ((line = reader.readLine()) != null) {
							stringBuilder.append(line);
						}
					} finally {
						inputStream.close();
					}
				}
				return stringBuilder.toString();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Every failure lands in the catch below. A null result (exception) makes the
			// JSONObject constructor throw and shows the connection message. An empty result (""
			// from a non-200 reply) or a reply without "buy_history" fails parsing and shows the
			// problem message.
			try {
				JSONObject receivedJsonObject = new JSONObject(result);

				theReceivedArray = receivedJsonObject
						.getJSONArray("buy_history");

				// Rows are appended in the order the server sends them.
				for (int i = 0; i < theReceivedArray.length(); i++) {
					tempJsonObject = theReceivedArray.getJSONObject(i);
					items.add(tempJsonObject);
				}
				// If the array is empty, tempJsonObject was never set and "null" is logged.
				Log.i("ThatSellingList", String.valueOf(tempJsonObject));
				adapterHistoryWala.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), result == null ? "Internet connection was lost."
						: "Sorry. but we encountered a problem", Toast.LENGTH_SHORT).show();
			}

			// Reached on both success and failure, so the waiting dialog is always closed here.
			dialog.cancel();

		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		try {
			price = items.get(position).get("price").toString();
			symbol = items.get(position).get("symbol").toString();
			transactionNumber = items.get(position).get("trNo").toString();
			qty = items.get(position).get("qty").toString();
			broker = items.get(position).get("broker").toString();
			date =  items.get(position).get("date").toString();
			note = items.get(position).get("note").toString();
			typeOfInvestment = items.get(position).get("investmentType").toString();
			typeOfShare = items.get(position).get("type").toString();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		Intent i = new Intent(PurchaseHistory.this, DetailsOfATransaction.class);
		i.putExtra("price", price);
		i.putExtra("symbol", symbol);
		i.putExtra("transactionNumber", transactionNumber);
		i.putExtra("qty", qty);
		i.putExtra("date", date);
		i.putExtra("note", note);
		i.putExtra("typeOfShare", typeOfShare);
		i.putExtra("typeOfInvestment", typeOfInvestment);
		Log.i("quantity", qty);
		startActivity(i);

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

	/**
	 * Toggles the slide menu rather than opening a login screen.
	 */
	public void Login(View v) {
		mSlideHolder.toggle();
	}

	public void Companies(View view) {
		startActivity(new Intent(this, ListedCompanies.class));
	}

	public void ShareCalculator(View view) {
		startActivity(new Intent(this, ShareCalculator.class));
	}

	public void showBrokersList(View view) {
		startActivity(new Intent(this, BrokersList.class));
	}

	public void contactUs(View view) {
		startActivity(new Intent(this, ContactUs.class));
	}

	public void FinancialNews(View v) {
		startActivity(new Intent(this, NewsNepse.class));
	}
}

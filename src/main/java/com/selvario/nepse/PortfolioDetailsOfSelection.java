/*
 * Shows one portfolio holding, passed in as a JSON row from the previous screen, and lets the user
 * open its floor sheet, sell it or remove it. onCreate copies the row and the credential extras
 * from the launching Intent into fields, and the button handlers reuse those fields later.
 * SellThisShare starts the selling screen for a result, while RemoveThisShare posts the
 * credentials to the server through AccidentallyAdded. Each path closes this screen with RESULT_OK
 * and the server's reply in an extra, under different extra keys, so the caller can refresh its
 * portfolio. The remaining View methods open other screens from the slide-out menu.
 */
package com.selvario.nepse;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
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
import org.json.JSONException;
import org.json.JSONObject;

public class PortfolioDetailsOfSelection extends SherlockActivity {
	TextView tvBuyingPrice, tvPresentPrice, tvTransactionNumber,
			tvQuantity, tvBroker, tvDate, tvTypeOfShare, tvTypeOfInvestment,
			tvNoteWhenBought, tvLTPValue, tvGainToday, tvName, tvOverallGain;

	/**
	 * Filled from the row JSON in onCreate; if one getString throws, that field and every field
	 * read after it stay null.
	 */
	String buyingPrice, transactionNumber, quantity, broker, date,
			typeOfShare, typeOfInvestment, noteWhenBought, ltpValue, gainToday,
			name, overallGain, presentPrice, code, _id;
	SlideHolder mSlideHolder;
	/**
	 * jsonAccidentallyAdded is created once and reused, so each RemoveThisShare call overwrites
	 * the same three keys rather than adding new ones.
	 */
	JSONObject objectGotWithClickEvent, jsonAccidentallyAdded = new JSONObject();
	String clickedRowJson, uniqueString, email, password;
	/**
	 * Shared with the inner task: created and shown in onPreExecute, cancelled in onPostExecute.
	 */
	Dialog dialog = null;
	/**
	 * Captured at construction so the inner AsyncTask can build its Dialog against this activity.
	 */
	Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.portfolio_detailed_screen);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
				.getColor(R.color.red_dark_background)));

		tvBuyingPrice = (TextView) findViewById(R.id.tvBuyingPrice);
		tvPresentPrice = (TextView) findViewById(R.id.tvPresentPrice);
		tvTransactionNumber = (TextView) findViewById(R.id.tvTransactionNumber);
		tvQuantity = (TextView) findViewById(R.id.tvQuantityOfShares);
		tvBroker = (TextView) findViewById(R.id.tvBrokerNumber);
		tvDate = (TextView) findViewById(R.id.tvShareBoughtDate);
		tvTypeOfShare = (TextView) findViewById(R.id.tvTypeOfShare);
		tvTypeOfInvestment = (TextView) findViewById(R.id.tvTypeOfInvestment);
		tvNoteWhenBought = (TextView) findViewById(R.id.tvNoteWhenBought);
		tvLTPValue = (TextView) findViewById(R.id.tvLTPValue);
		tvGainToday = (TextView) findViewById(R.id.tvGainToday);
		tvName = (TextView) findViewById(R.id.tvName);
		tvOverallGain = (TextView) findViewById(R.id.tvOverallGain);
		tvLTPValue = (TextView) findViewById(R.id.tvLTPValue);
		mSlideHolder = (SlideHolder) findViewById(R.id.slideHolder);

		Intent i = getIntent();
		// "fromPortFolio" carries the clicked row as a JSON object string; the credentials and
		// code are only kept so they can be forwarded to the sell and remove actions.
		clickedRowJson = i.getStringExtra("fromPortFolio");
		password = i.getStringExtra("password");
		uniqueString = i.getStringExtra("uniqueId");
		email = i.getStringExtra("email");
		code = i.getStringExtra("code");

		Log.i("the things pulled include", clickedRowJson);

		try {
			// Every key below is read with getString, which throws JSONException when a key is
			// missing, so parsing stops at the first absent key.
			objectGotWithClickEvent = new JSONObject(clickedRowJson);
			buyingPrice = objectGotWithClickEvent.getString("buyingPrice");
			_id = objectGotWithClickEvent.getString("_id");
			presentPrice = objectGotWithClickEvent.getString("price");
			gainToday = objectGotWithClickEvent.getString("todaysGain");
			name = objectGotWithClickEvent.getString("symbol");
			overallGain = objectGotWithClickEvent.getString("overallGain");
			ltpValue = objectGotWithClickEvent.getString("ltpValue");
			quantity = objectGotWithClickEvent.getString("qty");
			transactionNumber = objectGotWithClickEvent.getString("transNo");
			// Below, the date is cut at the first " 00:", so "2014-05-01 00:00:00" becomes
			// "2014-05-01"; a value without that text is kept whole.
			broker = objectGotWithClickEvent.getString("broker");
			// keep only the date part of the timestamp
			date = (objectGotWithClickEvent.getString("date")).split(" 00:")[0];
			typeOfShare = objectGotWithClickEvent.getString("typeOfShare");
			typeOfInvestment = objectGotWithClickEvent
					.getString("typeOfInvestment");
			noteWhenBought = objectGotWithClickEvent.getString("noteWhenBought");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		tvName.setText(name);
		tvBuyingPrice.setText(buyingPrice);
		tvPresentPrice.setText(presentPrice);
		tvGainToday.setText(gainToday);
		tvOverallGain.setText(overallGain);
		tvLTPValue.setText(ltpValue);
		tvQuantity.setText(quantity);
		tvTransactionNumber.setText(transactionNumber);
		tvBroker.setText(broker);
		tvDate.setText(date);
		
		
		tvTypeOfShare.setText(typeOfShare);
		tvTypeOfInvestment.setText(typeOfInvestment);
		tvNoteWhenBought.setText(noteWhenBought);
	}

	/**
	 * Opens the stock screen for the symbol read from the row's "symbol" key.
	 */
	public void ViewFloorSheet(View view) {
		Intent i = new Intent(this, StockDetailScreen.class);
		i.putExtra("stock", name);
		startActivity(i);
	}
	
	/**
	 * Started for a result with REQUEST_CODE so that onActivityResult can pass the selling outcome
	 * back up to this screen's caller.
	 */
	public void SellThisShare(View view) {
		Intent i = new Intent(this, SellTheShareOf.class);
		i.putExtra("uniqueId", uniqueString);
		i.putExtra("password", password);
		i.putExtra("email", email);
		i.putExtra("code", code);
		i.putExtra("qty", quantity);
		startActivityForResult(i, REQUEST_CODE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu items are inflated; this only enables the home button that onOptionsItemSelected
		// turns into a slide-menu toggle.
		getSupportActionBar().setHomeButtonEnabled(true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Only the home item is handled; any other id returns false so the framework's default
		// handling applies.
		switch (item.getItemId()) {
		case android.R.id.home:
			mSlideHolder.toggle();
			handled = true;
			break;
		}
		return handled;
	}

	/**
	 * Builds the request body from the credentials received in onCreate and hands it to
	 * AccidentallyAdded, which shows a waiting dialog before the network call starts.
	 */
	public void RemoveThisShare(View v) {

		try {
			jsonAccidentallyAdded.put("email", email);
			jsonAccidentallyAdded.put("password", password);
			jsonAccidentallyAdded.put("unique_id", uniqueString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new AccidentallyAdded().execute(jsonAccidentallyAdded);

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

	public void FinancialNews(View v) {
		startActivity(new Intent(this, NewsNepse.class));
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
	
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// The result is forwarded only when all three checks pass: RESULT_OK, a matching request
		// code and a "returnedValues" extra, which is renamed to "returnedValuesFromSelling". In
		// any other case this screen stays open.
		if (RESULT_OK == resultCode) {
			if (REQUEST_CODE == requestCode) {
				if (data.hasExtra("returnedValues")) {
					Intent freshPortFolio = new Intent();
					String returnedValues = data
							.getStringExtra("returnedValues");
					freshPortFolio.putExtra("returnedValuesFromSelling",
							returnedValues);
					setResult(RESULT_OK, freshPortFolio);
					finish();
				}
			}

		}
	}

	/**
	 * The only request this activity starts for a result, used by SellThisShare and checked in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE = 0;

	/**
	 * Posts the JSON body to the delete endpoint off the UI thread and returns the response body
	 * as a string, or null after an exception.
	 */
	private class AccidentallyAdded extends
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
			// Only the first parameter is used.
			JSONObject portfolioInfo = params[0];
			HttpClient client = new DefaultHttpClient();
			client = WebClientDevWrapper.wrapClient(client);
			HttpPost post = new HttpPost(AppEssentials.DeleteFromPortfolio());
			StringBuilder stringBuilder = new StringBuilder();
			try {
				StringEntity se = new StringEntity(portfolioInfo.toString(), "UTF-8");
				se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
						"application/json"));
				post.setEntity(se);
				HttpResponse response = client.execute(post);
				StatusLine statusLine = response.getStatusLine();
				// A non-200 reply skips reading, so the method returns "" (for example on a 500),
				// which onPostExecute tells apart from the null returned after an exception.
				if (statusLine.getStatusCode() == 200) {
					HttpEntity entity = response.getEntity();
					InputStream inputStream = entity.getContent();
					try {
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(inputStream));
						String line;
						// readLine strips line breaks, so a multi-line body is joined into one
						// string.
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
			// The dialog is dismissed first, whichever outcome follows.
			dialog.cancel();
			if (result != null) {
				// an empty body means the server did not answer with 200
				if (result.length() != 0) {
					// On a non-empty body the reply is handed back under "returnedValues" and the
					// activity finishes; the toast uses the application context, so it can still
					// show after the activity closes.
					Intent freshPortFolio = new Intent();
					freshPortFolio.putExtra("returnedValues", result);
					setResult(RESULT_OK, freshPortFolio);
					finish();
					Toast.makeText(getApplicationContext(),
							"Successfully removed", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(),
							"Sorry. but we encountered a problem",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// the request failed with an exception
				Toast.makeText(getApplicationContext(),
						"Internet connection was lost.", Toast.LENGTH_SHORT)
						.show();
			}

		}
	}

}

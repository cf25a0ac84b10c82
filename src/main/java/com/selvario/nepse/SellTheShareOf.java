/*
 * Collects the details of a sale of one company's shares, checks them against the holding passed
 * in by the caller, and posts them as JSON to the server. onCreate reads the symbol, credentials,
 * unique id and held quantity from the launching Intent. SellTheShare reads the form, validates it
 * and starts SellThatShare. That task shows a waiting dialog and posts the request off the main
 * thread. On a non-empty reply it hands the body back through setResult with RESULT_OK and
 * finishes, while the drawer buttons only open other screens.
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
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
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
import org.json.JSONException;
import org.json.JSONObject;

public class SellTheShareOf extends SherlockActivity {

	Spinner typeOfShare;
	String typeString;
	EditText shares, price, trNo, brokerNo, note;
	String sharesString, priceString, trNoString, brokerNoString, dateString, noteString;

	DatePicker date;
	Spinner typeOfInvestment;
	Intent gettingIntent;

	String nameString;
	String typeOfInvestor;
	TextView noOfSharesWarning, buyingPriceWarning;
	ListView lv;

	/**
	 * Decides whether the form may be sent; SellTheShare reassigns it on every tap, so an earlier
	 * value never carries over.
	 */
	Boolean itsOkay;

	/**
	 * Values from the launching Intent; qty is the number of shares held, as a string, and caps
	 * how many may be sold.
	 */
	String code, email, password, qty, uniqueId = "";

	ArrayList<JSONObject> companyNames;
	Context context = SellTheShareOf.this;
	private String rootPath = AppEssentials.ServerAddress();
	ArrayAdapter<String> dataAdapter = null;

	boolean isQtyOkay = true;

	/**
	 * Waiting dialog shared by SellThatShare: onPreExecute creates and shows it, onPostExecute
	 * cancels it.
	 */
	Dialog dialog = null;

	SlideHolder mSlideHolder;
	TextView tvTotalNumberOfShares;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		companyNames = new ArrayList<JSONObject>();

		setContentView(R.layout.sell_shares_of);

		shares = (EditText) findViewById(R.id.etNoOfSharesS);
		price = (EditText) findViewById(R.id.etBuyingPrices);
		date = (DatePicker) findViewById(R.id.datePicker1s);
		trNo = (EditText) findViewById(R.id.etTransactionNumbers);
		brokerNo = (EditText) findViewById(R.id.etBrokerNumbers);
		ActionBar actionBar = getSupportActionBar();
		actionBar
				.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
						R.color.red_dark_background)));

		noOfSharesWarning = (TextView) findViewById(R.id.tv_number_of_shares_warning);
		buyingPriceWarning = (TextView) findViewById(R.id.tv_selling_price_warning);

		note = (EditText) findViewById(R.id.etNotes);
		gettingIntent = getIntent();
		// The caller must supply these extras; qty in particular is parsed as an integer on every
		// sell tap.
		code = gettingIntent.getStringExtra("code");

		email = gettingIntent.getStringExtra("email");
		password = gettingIntent.getStringExtra("password");
		uniqueId = gettingIntent.getStringExtra("uniqueId");
		qty = gettingIntent.getStringExtra("qty");

		mSlideHolder = (SlideHolder) findViewById(R.id.slideHolder);
		tvTotalNumberOfShares = (TextView) findViewById(R.id.tvTotalAmountOfShares);
		// Shows the held quantity beside the shares field, e.g. qty "100" gives "  of 100shares".
		tvTotalNumberOfShares.setText("  of "+qty+"shares");

	}

	/**
	 * Empties the text fields but leaves the date picker on its current date.
	 */
	public void PleaseClear(View v) {
		shares.setText("");
		price.setText("");

		trNo.setText("");
		brokerNo.setText("");
		note.setText("");

	}

	public void SellTheShare(View v) {
		sharesString = shares.getText().toString();
		priceString = price.getText().toString();
		// DatePicker months count from zero, hence the + 1; parts are not zero-padded, so month
		// index 2 is written as 3, not 03.
		dateString = date.getYear() + "-" + (date.getMonth() + 1) + "-"
				+ date.getDayOfMonth();
		trNoString = trNo.getText().toString();
		brokerNoString = brokerNo.getText().toString();
		noteString = note.getText().toString();

		// Hide both warnings first so only the problems found on this tap stay visible.
		noOfSharesWarning.setVisibility(TextView.GONE);
		buyingPriceWarning.setVisibility(TextView.GONE);

		// check for each field
		if (!IsEditBoxEmpty(shares)) {
			noOfSharesWarning.setVisibility(TextView.VISIBLE);
			shares.requestFocus();
			itsOkay = false;
		}

		// When both fields are blank the price field requests focus last and ends up holding it.
		if (!IsEditBoxEmpty(price)) {
			buyingPriceWarning.setVisibility(TextView.VISIBLE);
			price.requestFocus();
			itsOkay = false;
		}

		// Requires the qty extra to be an integer string; a null or non-numeric value makes
		// parseInt throw here.
		int noOfShares = Integer.parseInt(qty);
		int noOfSharesWillingToSell = 0;

		// A blank or non-numeric shares entry leaves the wanted amount at 0, which passes the
		// limit check below; the blank case is already flagged above.
		if (shares.getText().toString().trim().length() != 0) {
			Log.i("blank?", shares.getText().toString());
			try {
				noOfSharesWillingToSell = Integer.parseInt(shares.getText().toString());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		// Example: holding 100 and entering 150 shows the shares warning and blocks the sale;
		// entering 100 is allowed.
		if (noOfShares < noOfSharesWillingToSell) {
			 noOfSharesWarning.setVisibility(TextView.VISIBLE);
			 shares.requestFocus();
			 itsOkay = false;
		}


		// This final verdict recomputes all three checks, so it alone decides itsOkay whatever the
		// assignments above set.
		if (IsEditBoxEmpty(price) && IsEditBoxEmpty(shares) && noOfShares >=noOfSharesWillingToSell) {
			itsOkay = true;
		} else {
			itsOkay = false;
		}

		// check for network

		if (new AppEssentials().checkConnection(getApplicationContext())) {
			if (itsOkay) {
				// create a json object for the post parameters
				JSONObject addToPortFolio = new JSONObject();
				try {
					addToPortFolio.put("price", priceString);
					addToPortFolio.put("note", noteString);
					addToPortFolio.put("tr_number", trNoString);
					addToPortFolio.put("broker", brokerNoString);
					addToPortFolio.put("qty", sharesString);
					addToPortFolio.put("date", dateString);
					addToPortFolio.put("password", password);
					addToPortFolio.put("symbol", code);
					addToPortFolio.put("unique_id", uniqueId);
					addToPortFolio.put("email", email);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				Log.i("make a sell", addToPortFolio.toString());

				// send the sale to the server
				if (isQtyOkay)
				new SellThatShare().execute(addToPortFolio);
			}
		}
	}

	// returns true when the box holds non-blank text
	private boolean IsEditBoxEmpty(EditText edit) {
		int tempLength;
		boolean okay;
		// Trimming means a box holding only spaces counts as blank.
		tempLength = edit.getText().toString().trim().length();

		if (tempLength >= 1) {
			okay = true;
		} else {
			okay = false;
		}
		return okay;
	}

	/**
	 * Each of these drawer handlers starts another screen on top of this one without finishing it.
	 */
	public void LiveShares(View v) {
		startActivity(new Intent(SellTheShareOf.this, NepseStartingPlace.class));
	}

	public void TopPlayers(View v) {
		startActivity(new Intent(SellTheShareOf.this, TurnOvers.class));
	}

	public void MarketSummary(View v) {
		startActivity(new Intent(SellTheShareOf.this, MarketInformation.class));
	}

	public void StatusAndIndices(View v) {
		startActivity(new Intent(SellTheShareOf.this,
				StatusAndIndices.class));
	}

	public void GoldFuelSilver(View v) {
		startActivity(new Intent(SellTheShareOf.this, GoldSilverFuel.class));
	}

	public void ExchangeRates(View v) {
		startActivity(new Intent(SellTheShareOf.this, ExchangeRates.class));
	}

	public void Login(View v) {
		startActivity(new Intent(SellTheShareOf.this, LoginActivity.class));
	}

	public void Companies(View view) {
		startActivity(new Intent(SellTheShareOf.this, ListedCompanies.class));
	}

	public void ShareCalculator(View view) {
		startActivity(new Intent(SellTheShareOf.this, ShareCalculator.class));
	}

	public void showBrokersList(View view) {
		startActivity(new Intent(SellTheShareOf.this, BrokersList.class));
	}

	public void contactUs(View view) {
		startActivity(new Intent(SellTheShareOf.this, ContactUs.class));
	}

	/**
	 * Posts the sale to the server and returns the refreshed portfolio.
	 */

	private class SellThatShare extends AsyncTask<JSONObject, Void, String> {

		/**
		 * Runs on the main thread before the request, so the dialog appears as soon as execute is
		 * called.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new Dialog(context, R.style.CustomDialogTheme);
			dialog.setContentView(R.layout.waiting_ball_of_death);
            dialog.show();
		}

		@Override
		protected String doInBackground(JSONObject... params) {
			// Only the first JSON object passed to execute is sent.
			JSONObject portfolioInfo = params[0];
			HttpClient httpClient = new DefaultHttpClient();
            httpClient = WebClientDevWrapper.wrapClient(httpClient);
			
			HttpPost httpPost = new HttpPost(AppEssentials.SellMyShares());
			
			StringBuilder stringBuilder = new StringBuilder();
			try {
				// The JSON text is encoded as UTF-8 and labelled application/json.
				StringEntity se = new StringEntity(portfolioInfo.toString(), "UTF-8");

				se.setContentType(new BasicHeader("Content-Type",
						"application/json"));
				httpPost.setEntity(se);
				
				HttpResponse httpResponse = httpClient.execute(httpPost);

				StatusLine statusLine = httpResponse.getStatusLine();
				int statusCode = statusLine.getStatusCode();

				// Only a 200 reply has its body read; any other status falls through with an empty
				// builder, so the result is an empty string rather than null.
				if (statusCode == 200) {

					HttpEntity entity = httpResponse.getEntity();
					InputStream inputStream = entity.getContent();
					try {
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(inputStream));
						String line;
						// readLine strips line breaks, so a multi-line body is joined into one
						// line.
						while ((line = reader.readLine()) != null) {
							stringBuilder.append(line);
						}
					} finally {
						inputStream.close();
					}
				}

				// Returning here means null comes back only when one of the exceptions below was
				// thrown.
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
			
			// Cancelled before any branch so the dialog never outlives the task.
			dialog.cancel();

			if (result != null) {
				if (result.length() != 0) {
					// On success the raw reply goes back to the calling activity under
					// returnedValues, then this screen finishes.
					Intent freshPortFolio = new Intent();
					freshPortFolio.putExtra("returnedValues", result);
					setResult(RESULT_OK, freshPortFolio);
					finish();
					
					// The application context keeps the toast showing after finish closes the
					// activity.
					Toast.makeText(getApplicationContext(),
							"Successfully sold ", Toast.LENGTH_SHORT).show();
					
				} else {
					// Empty result: a status other than 200, or a 200 reply with an empty body.
					Toast.makeText(getApplicationContext(),
							"Sorry. but we encountered a problem",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// Null result: the request ended in an exception, such as a lost connection.
				Toast.makeText(getApplicationContext(),
						"Internet connection was lost.", Toast.LENGTH_SHORT)
						.show();
			}

		}

	}

}

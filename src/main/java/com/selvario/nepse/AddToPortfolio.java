/*
 * Collects one share purchase from a form and checks that name, quantity and price are filled in.
 * It then posts the purchase, together with the user's email and password, as JSON to the URL from
 * AppEssentials.AddToPortFolio. Company choices for the name field come from a comma-separated
 * string in the "listedCompanies" preferences, parsed once in onCreate and shown in a filterable
 * dialog. Sending runs in an AsyncTask that shows a waiting dialog, and a non-empty reply is
 * handed back to the calling activity before this screen closes.
 */
package com.selvario.nepse;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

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

public class AddToPortfolio extends SherlockActivity implements
		View.OnClickListener {

	/**
	 * Shared with AddThatToPortFolio, which creates it in onPreExecute and cancels it in
	 * onPostExecute; the picker dialog uses its own local variable instead.
	 */
	Dialog dialog = null;
	Context context = this;
	private String rootPath = AppEssentials.ServerAddress();
	EditText name, shares, price, trNo, brokerNo, note;
	Spinner typeOfShare, typeOfInvestment;
	DatePicker date;
	String nameString, sharesString, priceString, dateString, typeString, typeOfInvestor,
			noteString, brokerNoString, trNoString;
	String listedCompaniesString;
	String noOfShares, email, password;
	Intent gettingIntent;
	ArrayList<JSONObject> companyNames;
	TextView nameWarning, noOfSharesWarning, buyingPriceWarning;
	/**
	 * Set by PleaseAdd; true only when name, shares and price all contain non-blank text.
	 */
	Boolean itsOkay;
	ArrayAdapter<String> dataAdapter = null;
	ListView lv;
	/**
	 * Filled once in onCreate and given to the picker adapter, so preference changes show only
	 * after onCreate runs again.
	 */
	List<String> everyCompany = new ArrayList<String>();
	int numberOfShares;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		companyNames = new ArrayList<JSONObject>();

		setContentView(R.layout.add_shares_of);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
				.getColor(R.color.red_dark_background)));
		/*
		 * spinners to select the different types of share types and investment
		 * types
		 */
		name = (EditText) findViewById(R.id.etNameOfShares);
		shares = (EditText) findViewById(R.id.etNoOfShares);
		price = (EditText) findViewById(R.id.etBuyingPrice);
		date = (DatePicker) findViewById(R.id.datePicker1);
		typeOfShare = (Spinner) findViewById(R.id.type_of_share);
		typeOfInvestment = (Spinner) findViewById(R.id.type_of_investment);
		nameWarning = (TextView) findViewById(R.id.tv_name_of_bank_warning);
		noOfSharesWarning = (TextView) findViewById(R.id.tv_no_of_shares_warniing);
		buyingPriceWarning = (TextView) findViewById(R.id.tv_buying_price_warning);
		trNo = (EditText) findViewById(R.id.etTransactionNumber);
		brokerNo = (EditText) findViewById(R.id.etBrokerNumber);
		note = (EditText) findViewById(R.id.etNote);
		gettingIntent = getIntent();
		email = gettingIntent.getStringExtra("email");
		password = gettingIntent.getStringExtra("password");
		// a stock's detail screen sends the saved password, which is empty unless remembered
		if (password == null || password.length() == 0)
			password = LoginActivity.lastPassword;
		Log.i("everything", email);
		// A caller can preselect the stock by passing its symbol as the "id" extra; without that
		// extra the field starts empty.
		name.setText(gettingIntent.getStringExtra("id"));

		/* ********************Fill this list with companies, ****************** */

		SharedPreferences sp = getSharedPreferences("listedCompanies",
				MODE_PRIVATE);
		listedCompaniesString = sp.getString("listedCompanies", "");

		// An empty stored string gives no entries, instead of the single empty entry that split
		// would return.
		String[] companiesList = listedCompaniesString.length() == 0 ? new String[0]
				: listedCompaniesString.split(",");
		String tempStr;
		// The stored text is treated as a bracketed list: the first piece loses its opening
		// character, inner pieces are trimmed, and the last piece is cut at its first "]". For
		// example "[A,B,C]" splits into "[A", "B", "C]" and ends as "A", "B", "C".
		for (int i = 0; i < companiesList.length; i++) {
			if (i == 0) {
				tempStr = companiesList[i];
				everyCompany.add(tempStr.substring(1).toString());
			} else if (i == companiesList.length - 1) {
				tempStr = companiesList[i];
				tempStr = tempStr.split("]")[0];
				everyCompany.add(tempStr);
			} else {
				tempStr = companiesList[i];

				tempStr = tempStr.trim();
				everyCompany.add(tempStr);
			}

		}

	}

	/**
	 * Empties the six text fields only; the date picker and both spinners keep their current
	 * choices.
	 */
	public void PleaseClear(View v) {
		name.setText("");
		shares.setText("");
		price.setText("");
		trNo.setText("");
		brokerNo.setText("");
		note.setText("");
	}

	public void MakeListViewVisible(View v) {
		// A local dialog, separate from the field used by the upload task, so opening the picker
		// does not replace that one.
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.select_a_bank);
		dialog.setTitle("Please Choose");
		Button btnOk = (Button) dialog.findViewById(R.id.btnOK);
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}

		});
		// A new adapter is built each time the picker opens, so the list starts unfiltered again.
		dataAdapter = new ArrayAdapter<String>(this, R.layout.use_and_throw,
				everyCompany);
		lv = (ListView) dialog.findViewById(R.id.listViewForFiltering);
		lv.setAdapter(dataAdapter);
		lv.setTextFilterEnabled(true);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String companySymbol = dataAdapter.getItem(position);
				int from, length;
				// Entries have the form name, separator "  :  ", symbol, and adding 5 skips the
				// separator, so "Some Bank  :  XYZ" puts "XYZ" into the name field.
				from = companySymbol.indexOf("  :  ", 0);
				length = companySymbol.length();
				name.setText(companySymbol.substring(from + 5, length));
				dialog.dismiss();
			}

		});

		// setting up the edittext, when text changes on textbox, it calls the
		// TextWatcher

		EditText myFilter = (EditText) dialog.findViewById(R.id.etfilter_text);
		myFilter.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each keystroke reruns the adapter's filter over everyCompany with the whole
				// current text.
				dataAdapter.getFilter().filter(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		dialog.show();

	}

	public void PleaseAdd(View v) {

		nameString = name.getText().toString();
		sharesString = shares.getText().toString();
		priceString = price.getText().toString();
		// DatePicker months count from 0, hence the plus one; the parts are not zero-padded, so a
		// month or day below ten is written as one digit.
		dateString = date.getYear() + "-" + (date.getMonth() + 1) + "-"
				+ date.getDayOfMonth() + " 00:00:00";

		typeString = typeOfShare.getSelectedItem().toString();
		typeOfInvestor = typeOfInvestment.getSelectedItem().toString();
		noteString = note.getText().toString();
		brokerNoString = brokerNo.getText().toString();
		trNoString = trNo.getText().toString();

		/* 	// ********VALIDATIONS START************* //  */

		nameWarning.setVisibility(View.GONE);
		// All three warnings are hidden before the checks, so a warning left from an earlier
		// attempt disappears once its field is filled.
		noOfSharesWarning.setVisibility(View.GONE);
		buyingPriceWarning.setVisibility(View.GONE);

		// IsEditBoxEmpty returns true when the box has text, so each branch here handles a blank
		// field. When several fields are blank the later requestFocus wins, so focus goes to price
		// first, then shares, then name.
		if (!IsEditBoxEmpty(name)) {
			nameWarning.setVisibility(View.VISIBLE);
			name.requestFocus();
		}
		if (!IsEditBoxEmpty(shares)) {
			noOfSharesWarning.setVisibility(View.VISIBLE);
			shares.requestFocus();
		}
		if (!IsEditBoxEmpty(price)) {
			buyingPriceWarning.setVisibility(View.VISIBLE);
			price.requestFocus();
		}
		if (IsEditBoxEmpty(name) && IsEditBoxEmpty(shares)
				&& IsEditBoxEmpty(price)) {
			itsOkay = true;
		} else {
			itsOkay = false;
		}

		/* *********VALIDATIONS STOP*********** // */
		AppEssentials checkConnection = new AppEssentials();

		// Without a connection, or with any blank required field, nothing is sent and no message
		// appears beyond the field warnings.
		if (checkConnection.checkConnection(getApplicationContext())
				&& itsOkay) {
			JSONObject SendThisObject = new JSONObject();
			JSONObject addToPortFolio = new JSONObject();

			long unixTime = System.currentTimeMillis() / 1000L;
			// Symbol plus seconds since the epoch, so symbol ABC at 123456 seconds gives
			// ABC123456; two adds of the same symbol within one second get the same id.
			String theUniqueId = nameString + unixTime;

			try {
				addToPortFolio.put("symbol", nameString);
				addToPortFolio.put("price", priceString);
				addToPortFolio.put("note", noteString);
				addToPortFolio.put("trNo", trNoString);
				addToPortFolio.put("broker", brokerNoString);
				addToPortFolio.put("_id", theUniqueId);
				// Quantity and price are sent as the raw typed strings, with no number parsing
				// here.
				addToPortFolio.put("qty", sharesString);
				addToPortFolio.put("date", dateString);
				addToPortFolio.put("type", typeString);
				addToPortFolio.put("investmentType", typeOfInvestor);

				// The body wraps the stock under "stock_to_add" next to the password and email,
				// all in one JSON object.
				SendThisObject.put("stock_to_add", addToPortFolio);
				SendThisObject.put("password", password);
				SendThisObject.put("email", email);

				Log.i("sent", addToPortFolio.toString());

			} catch (JSONException e) {
				e.printStackTrace();
			}
			new AddThatToPortFolio().execute(SendThisObject);

		}
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Posts the prepared JSON off the main thread, then turns the reply into one of three outcomes
	 * in onPostExecute.
	 */
	private class AddThatToPortFolio extends
			AsyncTask<JSONObject, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// show dialog that displays loading.
			dialog = new Dialog(context, R.style.CustomDialogTheme);
			// The dialog just created is kept in the activity field, so onPostExecute cancels this
			// same one.
			dialog.setContentView(R.layout.waiting_ball_of_death);
			dialog.show();

		}

		@Override
		protected String doInBackground(JSONObject... params) {
			JSONObject localCredentials = params[0];
			String urlString = AppEssentials.AddToPortFolio();
			HttpClient httpclient = new DefaultHttpClient();
			httpclient = WebClientDevWrapper.wrapClient(httpclient);
			HttpPost httppost = new HttpPost(urlString);
			StringBuilder builder = new StringBuilder();
			try {

				// UTF-8 is given explicitly, so non-ASCII characters typed in the form are not
				// encoded with the entity's default charset.
				StringEntity se = new StringEntity(localCredentials.toString(), "UTF-8");

				// marks the request body as JSON
				se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
						"application/json"));
				httppost.setEntity(se);
				HttpResponse response = httpclient.execute(httppost);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				// Any status other than 200 skips the body and leaves the builder empty, so the
				// method returns an empty string and the user sees the could-not-add message.
				if (statusCode == 200) {
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					try {
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(content));
						String line;
						while ((line = reader.readLine()) != null) {
							builder.append(line);
						}
					} finally {
						content.close();
					}
				}
				return builder.toString();

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Reached only after one of the caught exceptions; onPostExecute reports this null
			// result as a lost connection.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			Log.i("AddToPortfolio", String.valueOf(result));
			// while the results are fetched, remove the dialog box
			dialog.cancel();

			if (result != null) {
				if (result.length() != 0) {
					Intent freshPortFolio = new Intent();
					// The calling activity receives the raw server reply under "returnedValues"
					// with RESULT_OK before this activity finishes.
					freshPortFolio.putExtra("returnedValues", result);
					setResult(RESULT_OK, freshPortFolio);
					Toast.makeText(getApplicationContext(),
							"Added Sucessfully", Toast.LENGTH_SHORT).show();

					finish();

				} else {
					Toast.makeText(getApplicationContext(),
							"Could" + "not add to portfolio",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getApplicationContext(),
						"Internet connection was lost.", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}// ends async task abstract class

	/**
	 * Reads a JSON array of companies from the given URL and copies each name and symbol into
	 * companyNames, storing the name under "date" and the symbol under "price".
	 */
	private class FillAndFilterListView extends AsyncTask<String, Void, String> {
		JSONArray companiesArray;
		JSONObject jb;

		@Override
		protected String doInBackground(String... urls) {
			return JSONFeedReader.readJSONFeed(urls[0]);
		}

		@Override
		protected void onPostExecute(String result) {

			// collect the name and symbol of each company
			try {
				// Any failure, such as a null or malformed reply or a missing key, stops the loop,
				// and entries added before it stay in companyNames.
				companiesArray = new JSONArray(result);
				for (int index = 0; index < companiesArray.length(); index++) {
					jb = companiesArray.getJSONObject(index);

					JSONObject temp = new JSONObject();
					String name = jb.getString("name");
					String symbol = jb.getString("symbol");
					temp.put("date", name);
					temp.put("price", symbol);
					companyNames.add(temp);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.i("listOfCompanies", companyNames.toString());
		}

	}

	/**
	 * Returns true when the trimmed text has at least one character, so a box holding only spaces
	 * counts as blank and yields false.
	 */
	private boolean IsEditBoxEmpty(EditText et) {
		int length = et.getText().toString().trim().length();
		return (length < 1) ? false : true;
	}

}

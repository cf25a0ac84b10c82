/*
 * Lets the user tick companies from a list stored in shared preferences, narrow the list with a
 * text filter, and fetch prices for the ticked symbols. onCreate reads the stored text, and
 * fillTheListedCompaniesList parses it into the adapter and sets the filter and tap listeners.
 * Both listeners keep tickedCompanies in step with the checks. doneSelecting cuts each ticked row
 * down to its symbol and starts GetJSONValuesOfAsyncTask, which posts the symbols and wraps the
 * reply. dealWithResults turns each returned entry into a ListItem and passes the whole list to
 * the database helper's insertFiveValues.
 */
package com.selvario.nepse;

import android.app.Dialog;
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
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectCompaniesForWidget extends SherlockActivity {
	private ListView listView;
	/**
	 * Raw text of the "listedCompanies" preference; empty when none is stored.
	 */
	String listedCompaniesString;
	/**
	 * Parsed rows backing dataAdapter; doneSelecting reads the symbol after "  :  " in each row.
	 */
	List<String> everyCompany = new ArrayList<String>();
	ArrayAdapter<String> dataAdapter = null;
	EditText filteringEditText;
	/**
	 * Waiting dialog shown by the fetch task and dismissed in onPostExecute or onDestroy.
	 */
	Dialog dialog = null;
	// the ticked rows' text, kept while the filter changes which rows are shown
	List<String> tickedCompanies = new ArrayList<String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_companies_widget);
		listView = (ListView)findViewById(R.id.lv_history);	
		ActionBar bar = getSupportActionBar();
		bar.setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.red_dark_background)));
		
		SharedPreferences sharedPreferences = getSharedPreferences("listedCompanies", MODE_PRIVATE);
		listedCompaniesString = sharedPreferences.getString("listedCompanies", "");
		fillTheListedCompaniesList();
	}
	
	@Override
	protected void onDestroy() {
		// a request still running must not leave its waiting dialog behind
		if(dialog != null) dialog.dismiss();
		super.onDestroy();
	}
	
	private void fillTheListedCompaniesList() {
		// the stored string looks like a printed list: [a, b, c]; none is stored before the first fetch
		String[] companiesList = listedCompaniesString.length() == 0 ? new String[0] : listedCompaniesString.split(",");
		for(int i = 0 ; i < companiesList.length ;i++){
		//get rid of all the whitespaces and stuffs in the array elements here
			if(i == 0){
				String tempStr = companiesList[i].toString();
				everyCompany.add(tempStr.substring(1).toString());//get rid of the opening bracket
			}else{
				if(i == companiesList.length - 1){
					String[] tempStr = companiesList[i].split("]");
					everyCompany.add(tempStr[0]);// get rid of the closing bracket
				}else{
					everyCompany.add(companiesList[i].trim());
				}
					
			}
		}
		// The adapter's filter works on this list, so positions in a filtered view differ from
		// positions in everyCompany.
		dataAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.row_select_five_companies, everyCompany);
		// Multiple choice lets more than one row be ticked.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(dataAdapter);
		listView.setTextFilterEnabled(true);
		
		filteringEditText = (EditText)findViewById(R.id.etThisIsForFiltering);
		
		filteringEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// After each filter pass, checks are cleared and re-applied by row text, since
				// positions now point at other rows; e.g. a row ticked at position 5 may sit at 0
				// once filtered.
				dataAdapter.getFilter().filter(s.toString(), new Filter.FilterListener() {
					@Override
					public void onFilterComplete(int rows) {
						listView.clearChoices();
						for(int i = 0 ; i < rows ; i++){
							listView.setItemChecked(i, tickedCompanies.contains(dataAdapter.getItem(i)));
						}
					}
				});
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {	
			}
			
			@Override
			public void afterTextChanged(Editable s) {	
			}
		});
		
		 // Each tap adds or removes the row's text according to its new checked state, so ticks
		 // outlive a change of filter.
		 listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> arg0, View arg1, // Click event for a single list row item
	                                    int arg2, long arg3) {
	            	String temp = dataAdapter.getItem(arg2);
	            	int startIndexOfSymbol = temp.indexOf("  :  ",0);
	            	int endIndexOfSymbol = temp.length();
	            	if(listView.isItemChecked(arg2)){
	            		tickedCompanies.add(temp);
	            	}else{
	            		tickedCompanies.remove(temp);
	            	}
	            }
	        });
		
	}
	
	public void doneSelecting(View v){
		// Ticked rows are kept by their text, as the filter moves rows to other positions.
		List<String> symbolList = new ArrayList<String>();
		for(String temp : tickedCompanies)
        {
            	int startIndexOfSymbol = temp.indexOf("  :  ",0);
            	int endIndexOfSymbol = temp.length();
            	// Takes the text after the first "  :  " (five characters), e.g. "Some Bank  :
            	// ABC" gives "ABC"; without that separator indexOf gives -1 and the substring
            	// starts at index 4.
            	symbolList.add(temp.substring(startIndexOfSymbol+5, endIndexOfSymbol));
        }
		// The list travels as the task's single argument, read back as params[0].
		new GetJSONValuesOfAsyncTask().execute(symbolList);
	}
	
	public void dealWithResults(JSONObject result){
		try {
			// Needs the "data" array that only a successful fetch adds; on a failed result
			// getJSONArray throws and nothing is stored.
			JSONArray jArary = result.getJSONArray("data");
			ArrayList<ListItem> widgetItems = new ArrayList<ListItem>();
			JSONObject jObject;
			// 10000 marks "no live price": it is reset for each entry and written out as "-" when
			// live_trade_price is absent.
			double percentChange = 10000;
			String live_trade_price = "";
			for(int i = 0 ; i < jArary.length() ; i++){
				percentChange = 10000;
				live_trade_price = "";
				jObject = jArary.getJSONObject(i);
				String stock = jObject.getString("stock");
				String last_trade_price = jObject.getString("last_trade_price");
				
				// check the existence of the variables
				double lastTradePrice = Double.parseDouble(last_trade_price);
				if(jObject.has("live_trade_price")){
					live_trade_price = jObject.getString("live_trade_price");
					// Percent change against the last trade price, e.g. last 200 and live 210 give
					// 5.0.
					percentChange = 100.0*(Double.parseDouble(live_trade_price)-lastTradePrice)/lastTradePrice;
				}
				if(jObject.has("last_trade_date")){
					String lastUpdateDate = jObject.getString("last_trade_date");
				}
				
				ListItem widgetItem = new ListItem();
				widgetItem.stock = stock;
				// The last trade price is kept as openingPrice and the live price as ltp, which
				// stays empty when absent.
				widgetItem.openingPrice = last_trade_price;
				widgetItem.ltp = live_trade_price;
				String percentchange = percentChange + "";
				if(percentChange == 10000){
					percentchange = "-";
				}
				
				widgetItem.percentChange = percentchange;
				widgetItems.add(widgetItem);
			}
			// Everything is inserted in one call after the loop, so a JSON error in any entry
			// skips the insert for all of them.
			NepseSingleton.getDatabaseHelper().insertFiveValues(widgetItems);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public class GetJSONValuesOfAsyncTask extends
			AsyncTask<List<String>, Void, JSONObject> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Toast.makeText(getApplicationContext(), "Started", Toast.LENGTH_SHORT).show();
			dialog = new Dialog(SelectCompaniesForWidget.this,
					R.style.CustomDialogTheme);
			dialog.setContentView(R.layout.waiting_ball_of_death);
			dialog.show();
		}
 
		@Override
		protected JSONObject doInBackground(List<String>... params) {
			JSONObject dataReturnedAtTheEnd = new JSONObject();
			HttpClient Client = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(AppEssentials.SendSymbolAndGetLTP());
			JSONObject listOfSymbols = new JSONObject();
			try {
				//build a JSON array of the chosen symbols, then send it over
				JSONArray symbolArray = new JSONArray();
				for(int k = 0 ; k < params[0].size() ; k++){
					symbolArray.put(params[0].get(k));
				}
				// "stocks" holds the array as a string, not a nested array, e.g.
				// {"stocks":"[\"ABC\"]"}.
				listOfSymbols.put("stocks", symbolArray.toString());
				StringEntity se = new StringEntity(listOfSymbols.toString());
				se.setContentType(new BasicHeader("Content-Type","application/json"));
				httpPost.setEntity(se);
				
				HttpResponse response = Client.execute(httpPost);
				String responseMessage = EntityUtils.toString(response.getEntity());

				// On success the result holds the status line text and the reply parsed as a JSON
				// array; a reply that is not an array throws JSONException and ends with the
				// failed status.
				dataReturnedAtTheEnd.put("status", response.getStatusLine().toString());
				Log.i("responseMessage", responseMessage);
				dataReturnedAtTheEnd.put("data", new JSONArray(responseMessage));
			return dataReturnedAtTheEnd;
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Any caught failure ends with status "failed", so the task returns an object in every
			// case rather than null.
			try {
				dataReturnedAtTheEnd.put("status", "failed");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return dataReturnedAtTheEnd;
		}
 
		@Override
		protected void onPostExecute(JSONObject result) {
			// Results are shown and stored before the dialog closes, so the dialog stays up during
			// the database insert.
			if(result != null){
				Toast.makeText(getApplicationContext(), result.toString(), Toast.LENGTH_SHORT).show();
				Log.d("onPostExecuteOfWidget", result.toString());
				dealWithResults(result);
			}
			dialog.dismiss();
		}
	}
}

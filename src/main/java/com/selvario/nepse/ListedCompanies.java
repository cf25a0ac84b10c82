/*
 * Lists the companies saved in preferences by another screen and lets the user search and open
 * one. onCreate reads a comma-joined string from the "listedCompanies" preferences, and
 * fillTheListedCompaniesList turns it into list entries, binds them to an ArrayAdapter, adds a
 * text watcher that filters the adapter as the user types, and sets a click listener. That
 * listener takes the stock code after the "  :  " separator and opens StockDetailScreen with it.
 * The home button toggles the slide holder and the other View handlers open other screens.
 */
package com.selvario.nepse;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.agimind.widget.SlideHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ListedCompanies extends SherlockActivity implements AdapterView.OnItemClickListener{
	private SlideHolder mSlideHolder;
	private String rootPath = AppEssentials.ServerAddress();

	// path of the places in the server
	private String allCompaniesPath = rootPath + "/stock_app/listed_companies";

	String listedCompaniesString;
	ArrayAdapter<String> dataAdapter = null;
	/**
	 * Entries shown in the list, in stored order; the adapter is built over this same list.
	 */
	List<String> everyCompany = new ArrayList<String>();

	// for the listview
	ArrayList<JSONObject> items;
	private ListView listView;
	EditText filteringEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listed_companies);
		
		listView = (ListView) findViewById(R.id.lv_history);
		LinearLayout llNepseSelected = (LinearLayout)findViewById(R.id.ll_listed_companies);
		llNepseSelected.setBackgroundColor(Color.argb(255, 151, 27, 30));
		listView.setOnItemClickListener(this);
		listView.requestFocus();
		mSlideHolder = (SlideHolder) findViewById(R.id.slideHolder);
		
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.red_dark_background)));
		
		SharedPreferences settings = getSharedPreferences("listedCompanies", MODE_PRIVATE);
		// An empty default means nothing has been stored yet, and fillTheListedCompaniesList then
		// builds an empty list.
		listedCompaniesString = settings.getString("listedCompanies", "");

		fillTheListedCompaniesList();
	}

	private void fillTheListedCompaniesList() {
		// Before home has stored the list there is nothing to show.
		String[] companiesList = listedCompaniesString.length() == 0 ? new String[0] : listedCompaniesString.split(",");

		// strip the brackets of the stored list's string form
		for (int i = 0; i < companiesList.length; i++) {
			// e.g. "[A  :  1, B  :  2, C  :  3]" splits into "[A  :  1", " B  :  2" and " C  :
			// 3]"; the first entry loses its leading character, middle entries are trimmed, and
			// the last keeps only the text before "]".
			if (i == 0) {
				String tempStr = companiesList[i];
				everyCompany.add(tempStr.substring(1).toString());
			} else if (i == companiesList.length - 1) {
				String[] tempStr = companiesList[i].split("]");
				everyCompany.add(tempStr[0]);
			} else {
				everyCompany.add(companiesList[i].trim());
			}
		}
		// The adapter is created after the loop, so it starts with every parsed entry.
		dataAdapter = new ArrayAdapter<String>(getApplicationContext(),
				R.layout.use_and_throw, everyCompany);
		listView.setAdapter(dataAdapter);

		listView.setTextFilterEnabled(true);

		filteringEditText = (EditText) findViewById(R.id.etThisIsForFiltering);
		filteringEditText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each keystroke refilters the adapter against the full text typed so far;
				// clearing the box brings back all entries.
				dataAdapter.getFilter().filter(s.toString());
			}

			public void afterTextChanged(Editable s) {
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// The item is read from the adapter rather than from everyCompany because, after
				// filtering, the position refers to the filtered list.
				String clickedCompany = dataAdapter.getItem(arg2);

				int from = clickedCompany.indexOf("  :  ", 0);
				int to = clickedCompany.length();
				// The separator is five characters long, so from + 5 skips it; e.g. "Alpha Bank  :
				// ABC" sends "ABC".
				String sending = clickedCompany.substring(from + 5, to);
				Intent intent = new Intent(getApplicationContext(),StockDetailScreen.class);
				Log.i("whatssent", sending);
				// The code is passed under the "stock" extra.
				intent.putExtra("stock", sending);
				startActivity(intent);

			}
		});
	}

	public void onItemClick(AdapterView<?> adapter, View v, int position,
			long id) {
		Toast.makeText(getApplicationContext(), position + " ",
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		getSupportActionBar().setHomeButtonEnabled(true);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		// Only the home button is handled; other items return false.
		case android.R.id.home:
			mSlideHolder.toggle();
			result = true;
			break;
		default:
			result = false;
			break;
		}

		return result;
	}
	
	/**
	 * Each of these View-taking handlers starts one other screen with no extras.
	 */
	public void LiveShares(View v)
	{
		Intent gettingIntent = new Intent(this,NepseStartingPlace.class);
		startActivity(gettingIntent);
	}
	
	public void TopPlayers(View v)
	{
		Intent gettingIntent = new Intent(this,TurnOvers.class);
		startActivity(gettingIntent);
	}
	
	public void MarketSummary(View v)
	{
		Intent gettingIntent = new Intent(this,MarketInformation.class);
		startActivity(gettingIntent);
	}
	
	public void StatusAndIndices(View v)
	{
		Intent gettingIntent = new Intent(this,StatusAndIndices.class);
		startActivity(gettingIntent);
	}
	
	public void GoldFuelSilver(View v)
	{
		Intent gettingIntent = new Intent(this,GoldSilverFuel.class);
		startActivity(gettingIntent);
	}
	public void ExchangeRates(View v)
	{
		Intent gettingIntent = new Intent(this,ExchangeRates.class);
		startActivity(gettingIntent);
	}
	
	public void Login(View v)
	{
		Intent gettingIntent = new Intent(this,LoginActivity.class);
		startActivity(gettingIntent);
	}

	public void Companies(View view){
		// This is already the companies screen, so its menu entry only toggles the slide holder.
		mSlideHolder.toggle();
	}
	public void FinancialNews(View v){
		Intent gettingIntent = new Intent(this,NewsNepse.class);
		startActivity(gettingIntent);
	}
	public void ShareCalculator(View view){
		Intent gettingIntent = new Intent(this,ShareCalculator.class);
		startActivity(gettingIntent);
	}
	public void showBrokersList(View view){
		Intent gettingIntent = new Intent(this,BrokersList.class);
		startActivity(gettingIntent);
	}
	public void contactUs(View view){
		Intent gettingIntent = new Intent(this,ContactUs.class);
		startActivity(gettingIntent);
	}
}

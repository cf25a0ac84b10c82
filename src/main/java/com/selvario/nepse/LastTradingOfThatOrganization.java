/*
 * Shows the last trading record of one stock. onCreate binds the text views, reads the stock's id
 * and display name from the launching intent, builds the server URL from the id and, when
 * AppEssentials reports a connection, starts LastTradingAsyncTask; otherwise only a toast appears.
 * The task fetches the JSON off the UI thread and, back on the UI thread, copies its fields into
 * the string fields and then into the views. The action bar home button toggles the slide holder,
 * and the remaining View-taking handlers each open another screen.
 */
package com.selvario.nepse;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.agimind.widget.SlideHolder;

import org.json.JSONObject;

public class LastTradingOfThatOrganization extends SherlockActivity {
	private SlideHolder mSlideHolder;
	/**
	 * Base server address; the request path for this screen is appended to it.
	 */
	private String rootPath = AppEssentials.ServerAddress();

	//for the lastTradingOfTheOrg
	String stock_name;
	/**
	 * Text for each view, filled from the parsed JSON, except symbolS, which comes from the
	 * intent.
	 */
	String symbolS, amountS, closingPriceS, dateS, differenceS, maxPriceS, minPriceS, prevClosingS, totalShareS, transS;
	TextView symbol, amount, closingPrice, date, difference, maxPrice, minPrice, prevClosing, totalShare, trans;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.last_trading_of_org);
		
		symbol = (TextView)findViewById(R.id.tvSymbol);
		amount = (TextView)findViewById(R.id.tvAmount);
		closingPrice = (TextView)findViewById(R.id.tvClosingPrice);
		date = (TextView)findViewById(R.id.tvDate);
		difference = (TextView)findViewById(R.id.tvDifference);
		maxPrice = (TextView)findViewById(R.id.tvMaxPrice);
		minPrice = (TextView)findViewById(R.id.tvMinPrice);
		totalShare = (TextView)findViewById(R.id.tvTotalShare);
		trans = (TextView)findViewById(R.id.tvTransactions);
		prevClosing = (TextView)findViewById(R.id.tvPreviousClosing);
		mSlideHolder = (SlideHolder) findViewById(R.id.slideHolder);
		
        Intent gettingIntent = getIntent();
        // "id" selects the record on the server, e.g. id "42" gives rootPath +
        // "/stock_app/last_trading/42", while "name" is only displayed as the symbol.
        stock_name = gettingIntent.getStringExtra("id");
        symbolS = gettingIntent.getStringExtra("name");
        
		
		// path of the places in the server 
		
		String url_last_trading = rootPath+"/stock_app/last_trading/"+stock_name;
		
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.red_dark_background)));

				//checking the connection 
				AppEssentials appEssentials = new AppEssentials();
				// Without a connection the task is never started and the views keep their layout
				// text.
				if(appEssentials.checkConnection(getApplicationContext())) // only when connection is present.
				{
					LastTradingAsyncTask lastTradingTask = new LastTradingAsyncTask();
					lastTradingTask.execute(url_last_trading);
				}
				else{
					Toast.makeText(getApplicationContext(), "No internet connection available, please try again later", Toast.LENGTH_SHORT).show();
				}
	}

		
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// Enabling the home button lets android.R.id.home reach onOptionsItemSelected.
		getSupportActionBar().setHomeButtonEnabled(true);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		// Only the home button is handled; returning false for anything else leaves other items to
		// the framework.
		switch (item.getItemId()) {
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
	 * Each of these View-taking handlers starts one other screen with a plain intent and no
	 * extras.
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
		Intent gettingIntent = new Intent(this,ListedCompanies.class);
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


	/**
	 * Takes one URL, reads it off the UI thread and hands the raw text to onPostExecute.
	 */
	private class LastTradingAsyncTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
		     return JSONFeedReader.readJSONFeed(urls[0]);
		}
				
		@Override
		protected void onPostExecute(String result) {
			// A null result is treated as a lost connection; any non-null text is parsed as one
			// JSON object.
			if(result != null){
				try {
					JSONObject lastTradingObject = new JSONObject(result);
					amountS = lastTradingObject.getString("amount").toString();
					closingPriceS = lastTradingObject.getString("closing_price").toString();
					// Only the first ten characters of "date" are kept; a shorter value throws
					// here and is caught below.
					dateS = (lastTradingObject.getString("date").substring(0, 10));
					differenceS = (lastTradingObject.getString("difference").toString());
					maxPriceS = (lastTradingObject.getString("max_price").toString());
					prevClosingS = (lastTradingObject.getString("previous_closing").toString());
					minPriceS = (lastTradingObject.getString("min_price").toString());
					totalShareS = (lastTradingObject.getString("total_shares").toString());
					transS = (lastTradingObject.getString("transactions").toString());
				} catch (Exception e) {
				
				// On a parse failure the fields set before the failing key keep their new values
				// and the rest keep what they held before (null on a first load), and the views
				// below are still updated from them.
				e.printStackTrace();
				}
					symbol.setText(symbolS);
					amount.setText(amountS);
					closingPrice.setText(closingPriceS);
					date.setText(dateS);
					difference.setText(differenceS);
					maxPrice.setText(maxPriceS);
					prevClosing.setText(prevClosingS);
					minPrice.setText(minPriceS);
					totalShare.setText(totalShareS);
					trans.setText(transS);
					
			}
			else{
				Toast.makeText(getApplicationContext(), "Internet connection was lost.", Toast.LENGTH_SHORT).show();
			}
		}	
	}

}

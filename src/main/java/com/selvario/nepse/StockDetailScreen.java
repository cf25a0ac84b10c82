/*
 * Shows one listed stock, named by the "stock" intent extra, by starting three background
 * downloads from the server root: the live quote, the company details and the price history. Each
 * task parses its JSON on the UI thread and fills its own views. The history task then starts a
 * fourth task that loads a chart image. The waiting dialog opened in onCreate is closed by
 * whichever of the history or graph tasks ends the chain. All four tasks share hideTheToast, so
 * the lost-connection toast appears at most once per screen. The public View-taking methods open
 * other screens, passing the stock id and the loaded name.
 */
package com.selvario.nepse;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.agimind.widget.SlideHolder;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StockDetailScreen extends SherlockActivity
{
	/**
	 * Fills the live-quote views from the "data" array of the live feed. Slots 0 to 6 are shown in
	 * order: last traded price, last traded quantity, percent change, open, low, high and volume;
	 * slot 7, the previous close, is the base for the point change.
	 */
	private class DetailsOfThatStock extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... urls)
		{
			return JSONFeedReader.readJSONFeed(urls[0]);
		}

		/** The system calls this to perform work in the UI thread and delivers
		 * the result from doInBackground() */
		@Override
		protected void onPostExecute(String result)
		{
			// A null result from JSONFeedReader is treated as a lost connection rather than an
			// empty quote.
			if (result != null)
			{
				try
				{
					JSONObject dataWala = new JSONObject(result);
					JSONArray jsonArray = dataWala.getJSONArray("data");

					// Both prices are parsed before any view is written, so a non-numeric or
					// missing slot throws into the catch below and leaves every quote view
					// untouched.
					double lastTradedPrice = Double.parseDouble(jsonArray.getString(0).toString());
					double previousClosed = Double.parseDouble(jsonArray.getString(7));
					double changeInNumbers = lastTradedPrice - previousClosed;

					// Only the negative case sets a color; a non-negative change keeps the
					// layout's default text color.
					if (jsonArray.getString(2).contains("-"))
					{
						change.setTextColor(Color.RED);
					}

					if (changeInNumbers < 0.0)
					{
						changePoints.setTextColor(Color.RED);
					}

					ltp.setText(jsonArray.getString(0));
					// Rounds to two decimals: LTP 512.0 and previous close 500.456 give 11.544,
					// times 100 is 1154.4, rounded to 1154, divided by 100.0 gives 11.54.
					changePoints.setText("" + Math.round(100 * changeInNumbers) / 100.0);
					tvLastTradedQty.setText(jsonArray.getString(1));
					change.setText(jsonArray.getString(2) + "%");
					open.setText(jsonArray.getString(3));
					low.setText(jsonArray.getString(4));
					high.setText(jsonArray.getString(5));
					volume.setText(jsonArray.getString(6));

				} catch (Exception e)
				{
					e.printStackTrace();
				}
			} else
			// result is null
			{
				if (!hideTheToast)
				{
					Toast.makeText(getApplicationContext(), "Internet connection was lost.", Toast.LENGTH_SHORT)
							.show();
					hideTheToast = true;
				}

			}
		}
	}

	private class MoreDetailsOfThatStock extends AsyncTask<String, Void, String>
	{

		String category;
		String listed_shares;
		String paid_up_value;
		String symbol;
		String total_paid_up_value;
		String lastTradeDateString;
		String marketCapitalizationString;
		String marketCapitalizationDateString;

		@Override
		protected String doInBackground(String... urls)
		{
			return JSONFeedReader.readJSONFeed(urls[0]);
		}

		/** The system calls this to perform work in the UI thread and delivers
		 * the result from doInBackground() */
		@Override
		protected void onPostExecute(String result)
		{
			// Any missing key throws before the first setText, so no view changes. nameOfBank may
			// already hold the new name when a later key is the one that fails.
			if (result != null)
			{

				try
				{
					JSONObject dataWala2 = new JSONObject(result);
					category = dataWala2.getString("category");
					listed_shares = dataWala2.getString("listed_shares");
					nameOfBank = dataWala2.getString("name");

					paid_up_value = dataWala2.getString("paid_up_value");
					symbol = dataWala2.getString("symbol");
					total_paid_up_value = dataWala2.getString("total_paid_up_value");
					lastTradeDateString = dataWala2.getString("last_trade_date");
					marketCapitalizationString = dataWala2.getString("market_capitalization");
					marketCapitalizationDateString = dataWala2.getString("market_capitalization_date");

					// Also copies the name into the static field, so it is kept at class level
					// beyond this instance.
					nameOf = nameOfBank;

					// Qualified with the screen because this task's own category and symbol
					// strings shadow the screen's views.
					StockDetailScreen.this.category.setText(category);
					name.setText(nameOfBank);
					paidUpValue.setText(paid_up_value);
					StockDetailScreen.this.symbol.setText(symbol);
					totalPaidUpValue.setText(total_paid_up_value);
					listedShares.setText(listed_shares);

					tvLastTradeDate.setText(lastTradeDateString);
					tvMarketcapitalization.setText(marketCapitalizationString);
					tvMarketCapitalizationDate.setText(marketCapitalizationDateString);

				} catch (Exception e)
				{
					e.printStackTrace();
				}
			} else
			{
				if (!hideTheToast)
				{
					Toast.makeText(getApplicationContext(), "Internet connection was lost.", Toast.LENGTH_SHORT).show();
					hideTheToast = true;
				}
			}
		}
	}

	private class HistoryWalaAsyncTask extends AsyncTask<String, Void, String>
	{

		JSONArray firstArray;

		@Override
		protected String doInBackground(String... urls)
		{
			return JSONFeedReader.readJSONFeed(urls[0]);
		}

		/** The system calls this to perform work in the UI thread and delivers
		 * the result from doInBackground() */
		@Override
		protected void onPostExecute(String result)
		{
			if (result != null)
			{
				try
				{
					JSONObject historyObject = new JSONObject(result);
					JSONArray datedArray = historyObject.getJSONArray("history");
					// Each history entry is an array whose slot 0 is the date string and slot 1
					// the price.
					for (int i = 0; i < datedArray.length(); i++)
					{
						firstArray = datedArray.getJSONArray(i);
						JSONObject dataObj = new JSONObject();
						// Each pass writes the same two keys, so the object ends with one date and
						// one price. An empty entry skips this loop and adds an empty object.
						for (int j = 0; j < firstArray.length(); j++)
						{
							// Keeps characters 5 through 9; for a "yyyy-MM-dd" prefix that is
							// "MM-dd". A shorter string throws, which ends the outer loop, but
							// entries added before it stay in history.
							dataObj.put("date", firstArray.getString(0).substring(5, 10));
							dataObj.put("price", firstArray.getString(1));
						}
						history.add(dataObj);
					}

				} catch (Exception e)
				{
					e.printStackTrace();
				}
				// Runs even after a parse exception, so a partly parsed history still produces a
				// graph.
				if (!history.isEmpty())
				{
					// The string argument is not read by the graph task; it only needs history,
					// which is filled by now.
					new DrawThatStupidGraphAsyncTask().execute("please draw that damn history");
					Log.i("what history is", history.toString());
				} else
				{
					noTrading.setVisibility(View.VISIBLE);
					// No graph task will run in this branch, so the dialog must be closed here.
					dialog.cancel();
				}
			} else
			// result is null
			{
				dialog.cancel();
				if (!hideTheToast)
				{
					Toast.makeText(getApplicationContext(), "Internet connection was lost.", Toast.LENGTH_SHORT)
							.show();
					hideTheToast = true;
				}
			}
		}
	}

	private class DrawThatStupidGraphAsyncTask extends AsyncTask<String, Void, Drawable>
	{
		Drawable dw;

		@Override
		protected Drawable doInBackground(String... params)
		{
			try
			{
				// The image URL comes from AppEssentials.linkForGraph applied to the collected
				// history points; that call can throw the JSONException caught below.
				image = (InputStream) new URL(new AppEssentials().linkForGraph(history)).getContent();
				dw = Drawable.createFromStream(image, null);
				image.close();
				return dw;

			} catch (MalformedURLException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
				// toasts must be shown from the UI thread
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(getApplicationContext(), "Could not retrieve the graph", Toast.LENGTH_SHORT).show();
					}
				});

			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Drawable dw)
		{
			// The waiting dialog shown in onCreate is closed here, by the history task when
			// there is no graph to draw, or when the screen is destroyed.
			dialog.cancel();
			if (dw != null)
			{
				imgView.setImageDrawable(dw);
				legendTv.setVisibility(View.VISIBLE);
				// Appends the name loaded by MoreDetailsOfThatStock. If that task has not yet
				// succeeded, nameOfBank is still null and the concatenation appends "null".
				legendTv.setText(legendTv.getText() + nameOfBank);
			} else
			// the values were null
			{
				if (!hideTheToast)
				{
					Toast.makeText(getApplicationContext(), "Internet connection was lost.", Toast.LENGTH_SHORT)
							.show();
					hideTheToast = true;
					// The legend is revealed as blank only when this task is the first to show the
					// toast.
					legendTv.setVisibility(View.VISIBLE);
					legendTv.setText(" ");
				}
			}

		}

	}

	/**
	 * Base server address that each request URL in onCreate is built on.
	 */
	private String rootPath = AppEssentials.ServerAddress();
	boolean existsOrNot = false;

	ImageView imgView;

	ArrayList<JSONObject> items;
	ArrayList<JSONObject> moreItems;

	// TextViews which hold the shares details, already downloaded
	public TextView category, name, ltp, changePoints, change, open,
			high, low, volume, paidUpValue, symbol, totalPaidUpValue,
			listedShares, tvLastTradeDate, tvMarketcapitalization,
			tvMarketCapitalizationDate, tvLastTradedQty;

	/**
	 * Static, so the name last loaded by any instance of this screen is held at class level.
	 */
	static String nameOf;
	String nameOfBank;
	/**
	 * Set by the first failing task so that later failures show no further toast.
	 */
	boolean hideTheToast = false;

	ArrayList<JSONObject> history;
	String stock_name;
	InputStream image;
	TextView legendTv;
	TextView noTrading;
	SlideHolder mSlideHolder;

	Context context = this;
	Dialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stock_detail);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
				R.color.red_dark_background)));

		imgView = (ImageView) findViewById(R.id.imageViewOfHistory);
		ltp = (TextView) findViewById(R.id.tvLTP);
		changePoints = (TextView) findViewById(R.id.tvChangePoints);
		change = (TextView) findViewById(R.id.tvChange);
		open = (TextView) findViewById(R.id.tvOpen);
		high = (TextView) findViewById(R.id.tvHigh);
		low = (TextView) findViewById(R.id.tvLow);
		volume = (TextView) findViewById(R.id.tvVolume);
		category = (TextView) findViewById(R.id.tvCategory);
		listedShares = (TextView) findViewById(R.id.tvListedShares);
		paidUpValue = (TextView) findViewById(R.id.tvPaidUpValue);
		symbol = (TextView) findViewById(R.id.tvSymbol);
		totalPaidUpValue = (TextView) findViewById(R.id.tvTotalPaidUpValue);
		name = (TextView) findViewById(R.id.tvName);
		legendTv = (TextView) findViewById(R.id.tvLegend);
		noTrading = (TextView) findViewById(R.id.tvNoTrading);
		tvLastTradeDate = (TextView) findViewById(R.id.tvLastTradeDate);
		tvMarketcapitalization = (TextView) findViewById(R.id.tvMarketCapitalization);
		tvMarketCapitalizationDate = (TextView) findViewById(R.id.tvMarketCapitalizationDate);
		tvLastTradedQty = (TextView) findViewById(R.id.tv_last_traded_qty);

		// Built before the connection check but shown only when the downloads start.
		dialog = new Dialog(context, R.style.CustomDialogTheme);
		dialog.setContentView(R.layout.waiting_ball_of_death);

		history = new ArrayList<JSONObject>();
		stock_name = getIntent().getStringExtra("stock");

		mSlideHolder = (SlideHolder) findViewById(R.id.slideHolder);
		items = new ArrayList<JSONObject>();
		moreItems = new ArrayList<JSONObject>();
		String url_history = rootPath + "/stock_app/history/" + stock_name;

		// Without a connection no task runs and the dialog is never shown, so the views keep their
		// layout defaults.
		if (new AppEssentials().checkConnection(getApplicationContext()))
		{

			dialog.show();
			String url = rootPath + "/stock_app/live/" + stock_name;
			String moreUrl = rootPath + "/stock_app/stock/" + stock_name;
			// The three tasks are independent; each writes only its own views. The graph task is
			// started only from the history task's result.
			new DetailsOfThatStock().execute(new String[]
			{ url });
			new MoreDetailsOfThatStock().execute(new String[]
			{ moreUrl });
			new HistoryWalaAsyncTask().execute(new String[]
			{ url_history });

		} else
		{
			Toast.makeText(getApplicationContext(),
					"No internet connection available, please try again later", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy()
	{
		// a task that ends later cancels a dialog that is already closed, not one left on a dead window
		dialog.dismiss();
		super.onDestroy();
	}

	// the OnClick method called when the floor sheet button is pressed
	public void ViewFloorSheet(View view)
	{
		// The name passed is whatever nameOfBank holds at the moment of the tap: null until the
		// details task has succeeded.
		Intent goToFloorSheetShower = new Intent(this, FloorsheetShower.class);
		goToFloorSheetShower.putExtra("id", stock_name);
		goToFloorSheetShower.putExtra("name", nameOfBank);
		startActivity(goToFloorSheetShower);
	}

	public void ViewLastTrading(View view)
	{
		Intent goToTodaysTradings = new Intent(this, LastTradingOfThatOrganization.class);
		goToTodaysTradings.putExtra("id", stock_name);
		goToTodaysTradings.putExtra("name", nameOfBank);
		startActivity(goToTodaysTradings);
	}

	public void ViewHistory(View view)
	{
		Intent goToHistoryScreen = new Intent(this, HistoryOfThatOrganization.class);
		goToHistoryScreen.putExtra("id", stock_name);
		// This screen receives the name under the key "nameOfBank", not the "name" key used by the
		// other two.
		goToHistoryScreen.putExtra("nameOfBank", nameOfBank);
		startActivity(goToHistoryScreen);
	}

	public void AddToProfile(View view)
	{
		Intent addToProfileActivity = new Intent(this, AddToPortfolio.class);
		addToProfileActivity.putExtra("id", stock_name);
		// the account of the last login, as LoginActivity stores it
		SharedPreferences unPwd = getSharedPreferences("unPwd", MODE_PRIVATE);
		// Falls back to empty strings when no login has been stored.
		addToProfileActivity.putExtra("email", unPwd.getString("userName", ""));
		addToProfileActivity.putExtra("password", unPwd.getString("pwd", ""));
		startActivity(addToProfileActivity);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflates no items; returning true still makes the bar show the home button, whose tap is
		// handled below.
		getSupportActionBar().setHomeButtonEnabled(true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{

		case android.R.id.home:
			// The home button opens or closes the sliding side panel instead of navigating up.
			mSlideHolder.toggle();
			return true;

		default:
			// Returning false leaves any other item to default handling.
			return false;

		}

	}

	public void LiveShares(View v)
	{
		Intent liveSharesActivity = new Intent(this, NepseStartingPlace.class);
		StockDetailScreen.this.startActivity(liveSharesActivity);
	}

	public void TopPlayers(View v)
	{
		Intent topPlayersActivity = new Intent(this, TurnOvers.class);
		StockDetailScreen.this.startActivity(topPlayersActivity);
	}

	public void MarketSummary(View v)
	{
		Intent marketSummary = new Intent(this, MarketInformation.class);
		StockDetailScreen.this.startActivity(marketSummary);
	}

	public void StatusAndIndices(View v)
	{
		Intent statusAndIndices = new Intent(this, StatusAndIndices.class);
		StockDetailScreen.this.startActivity(statusAndIndices);
	}

	public void GoldFuelSilver(View v)
	{
		Intent goldFuelSilver = new Intent(this, GoldSilverFuel.class);
		StockDetailScreen.this.startActivity(goldFuelSilver);
	}

	public void ExchangeRates(View v)
	{
		Intent exchangeRates = new Intent(this, ExchangeRates.class);
		StockDetailScreen.this.startActivity(exchangeRates);
	}

	public void Login(View v)
	{
		Intent login = new Intent(this, LoginActivity.class);
		StockDetailScreen.this.startActivity(login);
	}

	public void Companies(View view)
	{
		Intent companies = new Intent(this, ListedCompanies.class);
		StockDetailScreen.this.startActivity(companies);
	}

	public void FinancialNews(View v)
	{
		Intent financialNews = new Intent(this, NewsNepse.class);
		StockDetailScreen.this.startActivity(financialNews);
	}

	public void ShareCalculator(View view)
	{
		Intent calc = new Intent(this, ShareCalculator.class);
		startActivity(calc);
	}

	public void showBrokersList(View view)
	{
		Intent brokerList = new Intent(this, BrokersList.class);
		startActivity(brokerList);
	}

	public void contactUs(View view)
	{
		Intent contactUs = new Intent(this, ContactUs.class);
		startActivity(contactUs);
	}
}

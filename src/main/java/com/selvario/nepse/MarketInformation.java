/*
 * Shows a market summary screen. When connected, onCreate starts two background tasks. One fetches
 * the summary JSON, stores it in the database under market_summary and fills the text views
 * through publishResults. The other downloads a graph image and, when storage is writable, saves
 * it as nepse_data/last_market_summary.jpg. Offline, the screen reads the stored JSON and decodes
 * that saved image instead. The summary task opens the waiting dialog and the graph task closes
 * it. Both tasks share one flag, so the lost-connection toast appears once. The slide-out menu's
 * click handlers open the other screens.
 */
package com.selvario.nepse;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.agimind.widget.SlideHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class MarketInformation extends SherlockActivity {

	TextView totalTurnOver;
	TextView totalTradedShares;
	TextView totalTransactions;
	TextView totalScriptTraded;
	TextView totalMarketCapital;
	TextView floatedMarketCapital;
	DatabaseHelper dbHelper;
	Context context = this;
	/**
	 * Set by either task after its first failure and never reset, so later failures, including
	 * those after a refresh, show no further lost-connection toast.
	 */
	boolean shouldIShowTheToastYetAgain = false;
	/**
	 * Holds the latest waiting dialog. Each summary fetch replaces it, and the graph task and
	 * onDestroy close whichever one is current.
	 */
	Dialog dialog = null;
	private String rootPath = AppEssentials.ServerAddress();
	String url = rootPath + "/stock_app/summary/";
	ImageView iv;
	TextView tvDate;
	InputStream image;
	Drawable dw;
	TextView marketInfo;
	private SlideHolder mSlideHolder;

	File fileOfImaege = null;
	File pathToGallery = null;

	String state;
	/**
	 * Both stay null until checkAccessibiityOfSdCard sets them.
	 */
	Boolean canReadFromSdCard, canWriteToSdCard;

	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.market_information);

		iv = (ImageView) findViewById(R.id.imageViewThatPicture);
		totalTurnOver = (TextView) findViewById(R.id.tvTotalTurnOver);
		totalTradedShares = (TextView) findViewById(R.id.tvTotalTradedShares);
		totalTransactions = (TextView) findViewById(R.id.tvTotalTransactions);
		totalScriptTraded = (TextView) findViewById(R.id.tvTotalScriptTraded);
		totalMarketCapital = (TextView) findViewById(R.id.tvTotalMarketCapital);
		floatedMarketCapital = (TextView) findViewById(R.id.tvFloatedMarketCapitalized);
		mSlideHolder = (SlideHolder) findViewById(R.id.slideHolder);
		tvDate = (TextView) findViewById(R.id.tv_date_market_info);
		ActionBar ac = getSupportActionBar();

		ac.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
				R.color.red_dark_background)));

		LinearLayout llNepseSelected = (LinearLayout) findViewById(R.id.ll_market_summary_slide);
		llNepseSelected.setBackgroundColor(Color.argb(255, 151, 27, 30));

		AppEssentials ae = new AppEssentials();
		// Both tasks are given the summary URL, but the graph task fetches from its own image
		// address and does not use the argument.
		if (ae.checkConnection(getApplicationContext())) {
			new MarketInformationAsyncTask().execute(url);
			new DrawThatStupidGraphAsyncTask().execute(url);
		} else {
			// Offline, the last stored summary and the saved graph are shown instead of fresh
			// data.
			noInternetUseDatabase();
			Toast.makeText(getApplicationContext(),
					"No internet connection available, please try again later",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		// A fetch still running must not leave its waiting dialog on this window.
		if (dialog != null) dialog.dismiss();
		super.onDestroy();
	}

	private void checkAccessibiityOfSdCard() {
		// Mounted sets both flags true and read-only sets only the read flag. Any other state only
		// logs and leaves both flags as they were.
		state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			Log.d("PhotoCard - Permission", "can read and write");
			canReadFromSdCard = canWriteToSdCard = true;
		} else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			Log.d("PhotoCard - Permission", "can read but cant write");
			canReadFromSdCard = true;
			canWriteToSdCard = false;
		} else {
			Log.d("PhotoCard - Permission", "can't read and write");
		}
	}

	private void noInternetUseDatabase() {
		dbHelper = NepseSingleton.getDatabaseHelper();
		// Each row overwrites data, so the last row's JSON is the one shown. With no rows, data
		// keeps its placeholder text, which is not JSON, so publishResults fails quietly and the
		// views stay empty.
		Cursor cursor = dbHelper.getData("market_summary");
		String data = "starting data";
		if (cursor != null && cursor.moveToFirst()) {
			do {
				data = cursor.getString(cursor.getColumnIndex("data"));
				Log.d("NEPSE Exchange Rates",
						data + " columns" + cursor.getColumnCount()
								+ " columns and rows:" + cursor.getCount());
			} while (cursor.moveToNext());
		}
		dbHelper.close();
		if (cursor != null) cursor.close();
		publishResults(data);
		if (canReadFromSdCard == canWriteToSdCard) {
			// Reads the file written by saveTheBitmapToSdCard. decodeFile yields null when the
			// file is absent or unreadable, which leaves the image view empty.
			Bitmap bMap1 = BitmapFactory
					.decodeFile(Environment.getExternalStorageDirectory() + "/nepse_data/last_market_summary.jpg");
			iv.setImageBitmap(bMap1);
			iv.setAdjustViewBounds(true);
		}

	}

	private void saveTheBitmapToSdCard(Bitmap bitmap) {
		pathToGallery = new File(Environment.getExternalStorageDirectory()
				+ "/nepse_data");
		// Creates the folder when it is missing. When the folder already exists, mkdirs returns
		// false, and that result is ignored.
		pathToGallery.mkdirs();
		Log.d("Photo - card : path", pathToGallery.toString());
		fileOfImaege = new File(pathToGallery, "last_market_summary.jpg");
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Compresses at JPEG quality 50 into memory first, then writes all the bytes in one
			// call to the file the offline path reads. An IOException is only printed.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bytes);

			FileOutputStream fo;
			fo = new FileOutputStream(fileOfImaege);

			fo.write(bytes.toByteArray());
			fo.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns a BitmapDrawable's own bitmap directly. Any other drawable is drawn onto a new
	 * ARGB_8888 bitmap of its intrinsic size, so it needs a positive intrinsic width and height,
	 * because createBitmap rejects zero or negative sizes.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = null;

		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// The bounds must cover the whole canvas, or the drawable would render at whatever
			// bounds it had before.
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}

		return bitmap;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	/**
	 * Expects an object with a date string and a data object holding the six totals. Any parse
	 * error or missing key is printed, so views set before the failing key keep their new text and
	 * the rest stay unchanged.
	 */
	public void publishResults(String result) {
		try {
			JSONObject json = new JSONObject(result);
			JSONObject data = json.getJSONObject("data");
			totalTransactions.setText(data.getString("total_transactions"));
			totalScriptTraded.setText(data.getString("total_scrips_traded"));
			totalTurnOver.setText(data.getString("total_turnover"));
			totalTradedShares.setText(data.getString("total_traded_shares"));
			floatedMarketCapital.setText(data
					.getString("floated_market_capitalization"));
			totalMarketCapital
					.setText(data.getString("total_market_capitalization"));
			tvDate.setText("(As of " + json.getString("date") + ")");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class MarketInformationAsyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the fetch starts. The dialog goes into the shared field
			// so the graph task can cancel it.
			dialog = new Dialog(context, R.style.CustomDialogTheme);
			dialog.setContentView(R.layout.waiting_ball_of_death);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... urls) {
			// A null return is treated by onPostExecute as a lost connection.
			return JSONFeedReader.readJSONFeed(urls[0]);
		}

		@Override
		protected void onPostExecute(String result) {

			if (result != null) {
				dbHelper = NepseSingleton.getDatabaseHelper();
				// Overwrites the stored summary, which noInternetUseDatabase reads back when
				// offline.
				dbHelper.updateThisThing("market_summary", result,
						"3 16 pm on saturday");
				dbHelper.close();
				publishResults(result);						
			} else {
				if (!shouldIShowTheToastYetAgain) {
					Toast.makeText(getApplicationContext(),
							"Internet connection was lost.", Toast.LENGTH_SHORT)
							.show();
					shouldIShowTheToastYetAgain = true;
				}
			}
		}
	}
  	private class DrawThatStupidGraphAsyncTask extends AsyncTask<String, Void, Drawable> {

  		Bitmap bitmap;
  		Drawable dw;
  		
  		
 		@Override
		protected void onPostExecute(Drawable dw) {
			// Closes the dialog whether or not the graph arrived. execute runs the summary task's
			// onPreExecute at once on the UI thread, and onCreate and RefreshThePage start that
			// task before this one, so the dialog is already set here.
			dialog.cancel();
			if (dw != null) {
				iv.setImageDrawable(dw);
				checkAccessibiityOfSdCard();
				// The graph is saved only when storage is writable.
				if (Boolean.TRUE.equals(canWriteToSdCard)) {
					// Converted to a bitmap because only a bitmap can be compressed into the JPEG
					// file.
					bitmap = drawableToBitmap(dw);
					saveTheBitmapToSdCard(bitmap);
				}
			} else {
				if (!shouldIShowTheToastYetAgain) {
					Toast.makeText(getApplicationContext(),
							"Internet connection was lost.", Toast.LENGTH_SHORT)
							.show();
					shouldIShowTheToastYetAgain = true;
				}
			}
		}

  		@Override
  		protected Drawable doInBackground(String... params) {
  			try {
  				// getContent is cast to a stream. createFromStream returns null for data it cannot
  				// decode, and onPostExecute reports that like a lost connection.
  				image = (InputStream) new URL(AppEssentials.GetImageURL()).getContent();
  		dw = Drawable.createFromStream(image, null);
  				image.close();
  				return dw;
  			} catch (MalformedURLException e) {
  				// MalformedURLException is a subclass of IOException and is caught first, so a bad
  				// address only prints and shows no graph toast.
  				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// Toasts must be shown from the UI thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(),
								"Could not retrieve the graph", Toast.LENGTH_SHORT)
								.show();
					}
				});
				
			}
			// Reached after either exception, so onPostExecute receives null.
			return null;
  		}
  		
  	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home toggles the slide menu and refresh reloads the data. Any other item returns false
		// so the system can handle it.
		switch (item.getItemId()) {
		case android.R.id.home:
			mSlideHolder.toggle();
			return true;
		case R.id.refresh:
			RefreshThePage();
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Blanks the six totals before refetching so stale figures aren't shown. The date label keeps
	 * its old text, and with no connection nothing is cleared.
	 */
	public void RefreshThePage() {
		
		AppEssentials ae = new AppEssentials();
		if (ae.checkConnection(getApplicationContext())) {
			totalTurnOver.setText(" ");
			totalTradedShares.setText(" ");
			totalTransactions.setText(" ");
							
			 totalScriptTraded.setText(" "); totalMarketCapital.setText(" ");
			 floatedMarketCapital.setText(" ");
			 
			new MarketInformationAsyncTask().execute(url);
			new DrawThatStupidGraphAsyncTask().execute(url);
			Toast.makeText(getApplicationContext(),
					"Refreshing", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getApplicationContext(),
					"No Internet Connection", Toast.LENGTH_SHORT).show();
		}
	}
	
	public void LiveShares(View v) {
	 	Intent intent = new Intent(this,
				NepseStartingPlace.class);
		startActivity(intent);
	}


	public void TopPlayers(View v) {
		Intent intent = new Intent(this, TurnOvers.class);
		startActivity(intent);
	}

	public void MarketSummary(View v) {
		// This screen is already showing, so the handler only opens or closes the menu.
		mSlideHolder.toggle();
	}

	public void StatusAndIndices(View v) {
		Intent intent = new Intent(this,
				StatusAndIndices.class);
		startActivity(intent);
	}

	public void GoldFuelSilver(View v) {
		Intent intent = new Intent(this,
				GoldSilverFuel.class);
		startActivity(intent);

	}

	public void ExchangeRates(View v) {
		Intent intent = new Intent(this,
				ExchangeRates.class);
		startActivity(intent);
	}

	public void Login(View v) {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}

	public void Companies(View view) {
		Intent intent = new Intent(this, ListedCompanies.class);
		startActivity(intent);
	}

	public void ShareCalculator(View view) {
		Intent intent = new Intent(this, ShareCalculator.class);
		startActivity(intent);
	}

	public void showBrokersList(View view) {
		Intent intent = new Intent(this, BrokersList.class);
		startActivity(intent);
	}

	public void FinancialNews(View v) {
		Intent intent = new Intent(this, NewsNepse.class);
		startActivity(intent);
	}

}

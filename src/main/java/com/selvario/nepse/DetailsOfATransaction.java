/*
 * Shows the fields of one transaction passed in as string extras of the starting intent, filling
 * six text views in onCreate. The buying-only section is hidden unless the intent carries
 * typeOfShare. The home button toggles the slide holder found in onCreate.
 */
package com.selvario.nepse;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.agimind.widget.SlideHolder;

public class DetailsOfATransaction extends SherlockActivity {
	String symbol, trno, qty, transDate, price, note;
	TextView tvSymbol, tvTransactionDate, tvQty, tvTransactionNumber, tvPrice, tvNote, tvTypeOfShare, tvTypeOfInvestment;
	LinearLayout llForBuyingTransactionsOnly;

	SlideHolder mSlideHolder;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.details_of_a_transaction);

		tvSymbol = (TextView) findViewById(R.id.tv_symbol);
		tvTransactionNumber = (TextView) findViewById(R.id.tv_transaction_number);
		tvQty = (TextView) findViewById(R.id.tv_quantity);
		tvTransactionDate = (TextView) findViewById(R.id.tv_transaction_date);
		tvPrice = (TextView) findViewById(R.id.tv_price);
		tvNote = (TextView) findViewById(R.id.tv_note);
		mSlideHolder = (SlideHolder) findViewById(R.id.slideHolder);

		llForBuyingTransactionsOnly = (LinearLayout) findViewById(R.id.ll_only_for_buying);
		
		tvTypeOfShare = (TextView) findViewById(R.id.tv_type_of_share);
		tvTypeOfInvestment = (TextView) findViewById(R.id.tv_type_of_investment);

		ActionBar actionBar = this.getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.red_dark_background)));

		
		Intent gettingIntent = this.getIntent();

		symbol = gettingIntent.getStringExtra("symbol"); 
		trno = gettingIntent.getStringExtra("transactionNumber");
		qty = gettingIntent.getStringExtra("qty");
		// Keeps only the text before the first " 00:", dropping a midnight time part, so "X
		// 00:00:00" becomes "X"; without that marker the whole string is kept. The date extra must
		// be present, since a null throws here.
		String[] allDates = (gettingIntent.getStringExtra("date")).split(" 00:");
		transDate = allDates[0];
		price = gettingIntent.getStringExtra("price");
		note = gettingIntent.getStringExtra("note");
		// Hidden by default and shown only for intents carrying typeOfShare.
		llForBuyingTransactionsOnly.setVisibility(View.GONE);
		
		if(gettingIntent.hasExtra("typeOfShare")) {
			llForBuyingTransactionsOnly.setVisibility(View.VISIBLE);
			tvTypeOfShare.setText(gettingIntent.getStringExtra("typeOfShare").toString());
			// An intent carrying typeOfShare must also carry typeOfInvestment, because toString on
			// a missing extra throws.
			tvTypeOfInvestment.setText(gettingIntent.getStringExtra("typeOfInvestment").toString());
			
		}
		
		
		tvSymbol.setText(symbol);
		tvTransactionDate.setText(transDate);
		tvQty.setText(qty);
		tvTransactionNumber.setText(trno);
		tvPrice.setText(price);
		tvNote.setText(note);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is inflated; returning true with the home button enabled lets the home icon
		// reach onOptionsItemSelected.
		getSupportActionBar().setHomeButtonEnabled(true);
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			mSlideHolder.toggle();
			break;
		// Any other item is reported as unhandled by returning false.
		default:
			retVal = false;
			break;
		}

		return retVal;
	}


}

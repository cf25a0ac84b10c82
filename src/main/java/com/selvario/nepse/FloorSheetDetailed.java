/*
 * Shows the details of a single floor-sheet transaction, all passed in as string extras on the
 * starting intent, in a set of text views. Nothing is fetched or computed here: onCreate copies
 * each extra into its field and then into the matching view. The action bar's home button toggles
 * the slide-out menu, and the other public methods, each taking a View as layout click handlers
 * do, start the app's other screens.
 */
package com.selvario.nepse;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.agimind.widget.SlideHolder;

public class FloorSheetDetailed extends SherlockActivity {

	
	/**
	 * Each field holds one intent extra as received; none is parsed or checked.
	 */
	String bankName, trans_no, buying_broker, selling_broker, share_qty, rate, amount, stock_name;
	
	TextView tvstock_name, tvtrans_no, tvbuying_broker, tvselling_broker, tvshare_qty, tvrate, tvamount;
	
	private SlideHolder mSlideHolder;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.floorsheet_detailed);
		tvstock_name = (TextView) findViewById(R.id.tvNameOfBank);
		tvtrans_no = (TextView) findViewById(R.id.tvTransactionNo);
		tvbuying_broker = (TextView) findViewById(R.id.tvBuyerBroker);
		tvselling_broker = (TextView) findViewById(R.id.tvSellingBroker);
		tvshare_qty = (TextView) findViewById(R.id.tvShareQty);
		tvrate = (TextView) findViewById(R.id.tvRate);
		tvamount = (TextView) findViewById(R.id.tvAmount);		
		
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.red_dark_background)));
		
		Intent intent = getIntent();
		// The "name" extra, not "stock_name", is what appears in the stock name view.
		bankName = intent.getStringExtra("name");
		stock_name = intent.getStringExtra("stock_name");
		trans_no = intent.getStringExtra("trans_no");
		buying_broker = intent.getStringExtra("buying_broker");
		selling_broker = intent.getStringExtra("selling_broker");
		share_qty = intent.getStringExtra("share_qty");
		rate = intent.getStringExtra("rate");
		amount = intent.getStringExtra("amount");
		
		tvstock_name.setText(bankName);
		tvtrans_no.setText(trans_no);
		tvbuying_broker.setText(buying_broker);
		tvselling_broker.setText(selling_broker);
		tvshare_qty.setText(share_qty);
		tvrate.setText(rate);
		tvamount.setText(amount);
		
		mSlideHolder = (SlideHolder) findViewById(R.id.slideHolder);
		
	}
	
	
	/**
	 * No menu is inflated here, so the only action-bar item handled is home.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportActionBar().setHomeButtonEnabled(true);
		
		return true;

	}
	
	@Override
	public boolean onOptionsItemSelected(
			MenuItem item) {
		boolean slide = false;
		switch (item.getItemId()) {
		// Only the home button is handled; anything else returns false so default handling
		// applies.
		case android.R.id.home:
			mSlideHolder.toggle();
			slide = true;
			break;
		}
		return slide;
	}
	
	public void LiveShares(View v) {
		Intent intent = new Intent(this, NepseStartingPlace.class);
		startActivity(intent);
	}
	
	public void TopPlayers(View v) {
		Intent intent = new Intent(this, TurnOvers.class);
		startActivity(intent);
	}

	public void MarketSummary(View v) {
		Intent intent = new Intent(this, MarketInformation.class);
		startActivity(intent);
	}

	public void StatusAndIndices(View v) {
		Intent intent = new Intent(this, StatusAndIndices.class);
		startActivity(intent);
	}

	public void GoldFuelSilver(View v) {
		Intent intent = new Intent(this, GoldSilverFuel.class);
		startActivity(intent);
	}

	/**
	 * Unlike the exchange rates screen, this one starts that activity rather than just toggling
	 * the menu.
	 */
	public void ExchangeRates(View v) {
		Intent intent = new Intent(this, ExchangeRates.class);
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
	
	public void showBrokersList(View view){
		Intent intent = new Intent(this, BrokersList.class);
		startActivity(intent);
	}
	public void contactUs(View view){
		Intent intent = new Intent(this, ContactUs.class);
		startActivity(intent);
	}
	
	public void FinancialNews(View v) {
		Intent intent = new Intent(this, NewsNepse.class);
		startActivity(intent);
	}

}

/*
 * Shows one broker's name and branch rows, each with code, address and telephone, parsed from the
 * JSON string in the "broker_details" intent extra. The rows go in a list backed by
 * AdapterForBrokerDetails. Tapping a row splits its telephone string on commas and opens a dialog
 * with one entry per number. Tapping a number starts a call and closes the dialog. A SlideHolder
 * side menu opens from the action bar home button or from showBrokersList. The remaining View
 * handlers each start one other screen.
 */
package com.selvario.nepse;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.agimind.widget.SlideHolder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrokerDetails extends SherlockActivity implements AdapterView.OnItemClickListener{
	
	private ListView listViewOfBrokers;
	AdapterForBrokerDetails adapter;
	/**
	 * The adapter shares this list, so rows appear once items are added and notifyDataSetChanged
	 * runs. onItemClick reads it by list position.
	 */
	ArrayList<JSONObject> brokersArrayList;	
	TextView tvNameOfBroker;
	String nameOfBroker;
	JSONObject brokerDetails;
	String information;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.broker_detail);		
			
		listViewOfBrokers = (ListView) findViewById(R.id.listViewOfThatBroker);
		
		tvNameOfBroker= (TextView)findViewById(R.id.tv_name_of_broker);		
		
		ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.red_dark_background)));             
	    
		LinearLayout llNepseSelected =(LinearLayout)findViewById(R.id.ll_brokers); 
		llNepseSelected.setBackgroundColor(Color.argb(255,151,27, 30));
				
		brokersArrayList = new ArrayList<JSONObject>();
						
		mSlideHolder=(SlideHolder) findViewById(R.id.slideHolder);
		
		information= getIntent().getStringExtra("broker_details");		
		
		adapter = new AdapterForBrokerDetails(this, 
				R.layout.layout_row_broker_details, brokersArrayList);
		
		listViewOfBrokers.setAdapter( adapter );
		
		listViewOfBrokers.setClickable(true);
		
		listViewOfBrokers.setOnItemClickListener(this);
		
		listViewOfBrokers.requestFocus();
		
		// A malformed string or a missing key stops parsing at that point. Rows already added stay
		// in the list, but notifyDataSetChanged and the broker name are skipped.
		try {
			brokerDetails= new JSONObject(information);
			
			nameOfBroker= brokerDetails.getString("broker_name");
			
			JSONArray broker= brokerDetails.getJSONArray("broker_info");
			
			for (int i=0;i<broker.length();i++)
			{
				// Copies only telephone, broker_code and address; any other keys in a branch entry
				// are dropped.
				JSONObject sendingJSONObject= new JSONObject();
				sendingJSONObject.put("telephone", 
						broker.getJSONObject(i).getString("telephone"));
				
				sendingJSONObject.put("broker_code", 
						broker.getJSONObject(i).getString("broker_code"));
				
				sendingJSONObject.put("address", 
						broker.getJSONObject(i).getString("address"));
				
				brokersArrayList.add(sendingJSONObject);
			}
			
			adapter.notifyDataSetChanged();
			
			tvNameOfBroker.setText(nameOfBroker);
						
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Log.d("NEPSE broker details", information);		
	}
	
	@Override 
	 public boolean onCreateOptionsMenu(Menu menu) {                 
	                 // Enabling the home button lets android.R.id.home reach
	                 // onOptionsItemSelected. No menu items are inflated.
	                 getSupportActionBar().setHomeButtonEnabled(true);         
	         return true;
	 }
		
		
	 @Override         
	 public boolean onOptionsItemSelected(MenuItem item) 
	 {         
		 switch (item.getItemId()) 
		 {            
	        	case android.R.id.home:      
	        		mSlideHolder.toggle();        	
	        		return true;  
	     }         
	     return false; 
	 }
	 
	 /**
	  * Assigned in onCreate before any menu callback or handler can use it.
	  */
	 SlideHolder mSlideHolder;	
		
	 		/**
	 		 * These handlers ignore their View argument and each starts one activity.
	 		 */
	 		public void LiveShares(View v)
		{
			startActivity(new Intent(BrokerDetails.this,NepseStartingPlace.class));
		}
		
		public void TopPlayers(View v)
		{
			startActivity(new Intent(BrokerDetails.this,TurnOvers.class));
		}
		
		public void MarketSummary(View v)
		{
			startActivity(new Intent(BrokerDetails.this,MarketInformation.class));
		}
		
		public void StatusAndIndices
				(View v)
		{
			startActivity(new Intent(BrokerDetails.this,StatusAndIndices.class));
		}

		public void GoldFuelSilver
				(View v)
		{
			startActivity(new Intent(BrokerDetails.this,GoldSilverFuel.class));		
		}
		
		public void ExchangeRates	(View v)
		{
			startActivity(new Intent(BrokerDetails.this,ExchangeRates.class));
		}
		
		public void Login (View v)
		{
			startActivity(new Intent(BrokerDetails.this,LoginActivity.class));
		}
		
		public void Companies(View view) 
		{			
			startActivity(new Intent(BrokerDetails.this,ListedCompanies.class));
		}
		
		public void FinancialNews (View v)
		{
			startActivity(new Intent(BrokerDetails.this,NewsNepse.class));
		}
		
		public void ShareCalculator(View view) 
		{			
			startActivity(new Intent(BrokerDetails.this,ShareCalculator.class));
		}
		
		public void contactUs(View view) 
		{
			startActivity(new Intent(BrokerDetails.this,ContactUs.class));
		}
		
		public void showBrokersList(View view) 
		{
			mSlideHolder.toggle();
		}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
	{
		String numbers = "";
		
		final ArrayList<JSONObject> phoneNumbersArrayList= new ArrayList<JSONObject>();
		try {
			// If this throws, numbers stays empty, and splitting "" gives one empty string. The
			// dialog then lists a single blank entry.
			JSONObject clickedJsonObject= new JSONObject(brokersArrayList.get(position).toString());			
			numbers= clickedJsonObject.getString("telephone");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// "01-4234567, 01-4234568" gives two entries, the second with a leading space that is
		// trimmed before dialing.
		String []numbersSplitted= numbers.split(",");
		
		for (int i=0; i<numbersSplitted.length; i++)
		{
			JSONObject telephone= new JSONObject();
			
			try {
				telephone.put("telephone", numbersSplitted[i]);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			phoneNumbersArrayList.add(telephone);
		}
		
		AdapterForCallBroker adapterCalling= 
				new AdapterForCallBroker(getApplicationContext(), R.layout.row_layout_calling_number, phoneNumbersArrayList);
		
		// A new dialog replaces the field on each tap, and the inner listener dismisses whatever
		// the field holds when a number is chosen.
		dialog = new Dialog(BrokerDetails.this);
		dialog.setTitle("Tap a number to call");
		dialog.setContentView(R.layout.layout_for_call_this_number);
		
		ListView listViewCallingNumbers= (ListView) dialog.findViewById(R.id.lv_for_call);
		listViewCallingNumbers.setAdapter(adapterCalling);
		
		listViewCallingNumbers.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				try {
					JSONObject numberToCall= phoneNumbersArrayList.get(position);
					
					// " 01-4234567" becomes "tel:014234567". ACTION_CALL places the call directly,
					// which the platform allows only with the CALL_PHONE permission.
					String numberToFinallyCall= numberToCall.getString("telephone").replace("-","");
					
					String uri = "tel:" + numberToFinallyCall.trim() ;
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse(uri));
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Runs even when reading the number failed, so the dialog closes either way.
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}	
	Dialog dialog=null;
}

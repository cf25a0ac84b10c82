/*
 * Turns each exchange-rate JSON object into one row of a list, reusing recycled rows where the
 * list supplies them. Each row shows currency, unit, buying and selling, placed into text views
 * whose ids come from the stock row layout the activity passes in.
 */
package com.selvario.nepse;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeRatesAdapter extends ArrayAdapter<JSONObject> {
	
	int resource;
	String response;
	Context context;
	TextView symbolTextView, openingPriceTextView, LTPTextView, changeTextView;
	
	/**
	 * The list passed in becomes the adapter's backing store, so the activity can add to it
	 * directly and then call notifyDataSetChanged.
	 */
	public ExchangeRatesAdapter(Context context, int resource,
			List<JSONObject> items) {
		super(context, resource, items);
		this.resource = resource;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout nepseLiveView;
		JSONObject liveInfo = getItem(position);
		// New rows are built by inflating the given layout into a LinearLayout wrapper, which is
		// why a recycled convertView can be cast back to LinearLayout.
		if (convertView == null) {
			nepseLiveView = new LinearLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater viewInflater;
			viewInflater = (LayoutInflater) getContext().getSystemService(
					inflater);
			viewInflater.inflate(resource, nepseLiveView, true);
		} else {
			nepseLiveView = (LinearLayout) convertView;
		}

		/*Changing the color of alternate rows*/
		if(position % 2 == 0)nepseLiveView.setBackgroundColor(Color.argb(10, 50, 50, 90));
		else nepseLiveView.setBackgroundColor(Color.WHITE);
		
		try {
			
			symbolTextView = (TextView) nepseLiveView
			.findViewById(R.id.nepse_live_stock_id);
			openingPriceTextView = (TextView) nepseLiveView
			.findViewById(R.id.nepse_live_open);
			LTPTextView = (TextView) nepseLiveView.findViewById(R.id.nepse_live_ltp);	
			changeTextView = (TextView) nepseLiveView.findViewById(R.id.nepse_live_change);

			// The columns map currency to the symbol view, selling to change, buying to LTP and
			// unit to opening price; a missing key stops the remaining assignments for that row.
			symbolTextView.setText(liveInfo.getString("currency"));
			changeTextView.setText(liveInfo.getString("selling"));		
			LTPTextView.setText(liveInfo.getString("buying"));
			openingPriceTextView.setText(liveInfo.getString("unit"));			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		
		return nepseLiveView;
	}	

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

}

/*
 * Turns each floor-sheet trade, held as a JSONObject, into a list row showing rate, quantity,
 * seller broker and buyer broker. Rows are reused when the list supplies a recycled view, and
 * alternate rows get different background colours.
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

public class FloorSheetKoAdapter extends ArrayAdapter<JSONObject> {
	
	int resource;
	String response;
	Context context;
	TextView transactions, quantity, from, to;
	
	public FloorSheetKoAdapter(Context context, int resource,
			List<JSONObject> items) {
		super(context, resource, items);
		this.resource = resource;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout nepseLiveView;
		JSONObject liveInfo = getItem(position);
		// Fresh rows are the inflated layout inside a LinearLayout wrapper, matching the cast used
		// for recycled rows.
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
			
			transactions = (TextView) nepseLiveView
					.findViewById(R.id.tvTransactions);
			quantity = (TextView) nepseLiveView
					.findViewById(R.id.tvQty);
			from = (TextView) nepseLiveView
					.findViewById(R.id.tvFrom);
			to = (TextView) nepseLiveView
					.findViewById(R.id.tvTo);

			// The "Rate" value goes into the view held as transactions; if any key is missing,
			// later views in the row keep text from the row this view last showed.
			transactions.setText(liveInfo.getString("Rate"));
			quantity.setText(liveInfo.getString("ShareQty"));
			from.setText(liveInfo.getString("SellerBroker"));	
			to.setText(liveInfo.getString("BuyerBroker"));
			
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

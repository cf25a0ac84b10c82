/*
 * Binds each stock's JSON object to a list row: the symbol comes from stock, and from the data
 * array index 3 is the opening price, 0 the last traded price and 2 the change. A change
 * containing a minus sign colors the row red with a down arrow. A change of exactly 0 colors it
 * black, and any other value colors it green with an up arrow.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NepseLiveInfoAdapter extends ArrayAdapter<JSONObject> {

	int resource;
	String response;
	Context context;
	TextView symbolTextView;
	TextView openingPriceTextView;
	TextView LTPTextView;
	TextView changeTextView;

	public NepseLiveInfoAdapter(Context context, int textViewResourceId,
			List<JSONObject> items) {

		super(context, textViewResourceId, items);
		resource = textViewResourceId;

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LinearLayout nepseLiveView;
		JSONObject liveInfo = getItem(position);

		// New rows inflate the layout into a fresh LinearLayout wrapper. Recycled rows are cast
		// back, so convertView must be a view this adapter created.
		if (convertView == null) {

			nepseLiveView = new LinearLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater li;

			li = (LayoutInflater) getContext().getSystemService(inflater);
			li.inflate(resource, nepseLiveView, true);

		} else {
			nepseLiveView = (LinearLayout) convertView;
		}

		try {
			// These fields are reassigned on every call and hold only the latest row's views.
			symbolTextView = (TextView) nepseLiveView
					.findViewById(R.id.nepse_live_stock_id);
			openingPriceTextView = (TextView) nepseLiveView
					.findViewById(R.id.nepse_live_open);
			LTPTextView = (TextView) nepseLiveView
					.findViewById(R.id.nepse_live_ltp);
			changeTextView = (TextView) nepseLiveView
					.findViewById(R.id.nepse_live_change);
			symbolTextView.setText(liveInfo.getString("stock"));

			JSONArray nepseLiveInfo = liveInfo.getJSONArray("data");
			openingPriceTextView.setText(nepseLiveInfo.getString(3));
			LTPTextView.setText(nepseLiveInfo.getString(0));
			changeTextView.setText(nepseLiveInfo.getString(2));

			// Checks the raw text. For example, -1.5 is red, 0 is black with no arrow, and 0.0
			// fails the equality test and is shown green with an up arrow.
			if (nepseLiveInfo.getString(2).contains("-")) {
				changeTextView.setTextColor(Color.RED);
				openingPriceTextView.setTextColor(Color.RED);
				LTPTextView.setTextColor(Color.RED);
				changeTextView.append("\u25BC");
			} else {
				if (nepseLiveInfo.getString(2).equalsIgnoreCase("0")) {
					changeTextView.setTextColor(Color.BLACK);
					openingPriceTextView.setTextColor(Color.BLACK);
					LTPTextView.setTextColor(Color.BLACK);

				} else {
					changeTextView.setTextColor(Color.argb(255, 0, 130, 0));
					openingPriceTextView.setTextColor(Color.argb(255, 0, 130, 0));
					LTPTextView.setTextColor(Color.argb(255, 0, 130, 0));
					changeTextView.append("\u25B2");

				}
			}

		} catch (JSONException e1) {
			// A missing key or index leaves the row partly filled, keeping any text and colors
			// from a recycled view.
			e1.printStackTrace();
		}

		return nepseLiveView;
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

}

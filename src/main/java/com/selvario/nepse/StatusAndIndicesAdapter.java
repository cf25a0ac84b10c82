/*
 * Renders each keyed row object built by StatusAndIndices as one list row. getView inflates the
 * row layout or reuses a recycled one, stripes the background by position, fills four text views
 * and colors three of them by the sign of the test4 value.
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

public class StatusAndIndicesAdapter extends ArrayAdapter<JSONObject> {

	int resource;
	Context context;
	TextView symbolTextView;
	TextView openingPriceTextView;
	TextView LTPTextView;
	TextView changeTextView;
	String response;

	public StatusAndIndicesAdapter(Context _context, int _resourceId,
			List<JSONObject> _items) {
		super(_context, _resourceId, _items);
		resource = _resourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LinearLayout statusView;
		JSONObject liveInfo = getItem(position);

		// A new row wraps the inflated layout in a LinearLayout; the cast below depends on every
		// recycled view having been built in this branch.
		if (convertView == null) {
			statusView = new LinearLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater viewInflater;
			viewInflater = (LayoutInflater) getContext().getSystemService(
					inflater);
			viewInflater.inflate(resource, statusView, true);
		} else {
			statusView = (LinearLayout) convertView;
		}

		// Even positions get a faint translucent tint and odd ones white, so rows 0, 2 and 4 are
		// tinted.
		if (position % 2 == 0) {
			statusView.setBackgroundColor(Color.argb(10, 50, 50, 90));
		} else {
			statusView.setBackgroundColor(Color.WHITE);
		}
		try {
			symbolTextView = (TextView) statusView
					.findViewById(R.id.nepse_live_stock_id);
			openingPriceTextView = (TextView) statusView
					.findViewById(R.id.nepse_live_open);
			LTPTextView = (TextView) statusView
					.findViewById(R.id.nepse_live_ltp);
			changeTextView = (TextView) statusView
					.findViewById(R.id.nepse_live_change);

			symbolTextView.setText(liveInfo.getString("sector"));
			openingPriceTextView.setText(liveInfo.getString("test2"));
			// test4 fills the LTP view and test3 the change view, the reverse of their key order.
			LTPTextView.setText(liveInfo.getString("test4"));
			changeTextView.setText(liveInfo.getString("test3"));

			// Colors are set on every call because a recycled row keeps the previous row's colors.
			// For test4 "-1.2" all three views turn red and ▼ is appended to the change text.
			// Exactly "0" gives black with no arrow. Anything else, including "0.00", turns green
			// with ▲.
			if (liveInfo.getString("test4").toString().contains("-")) {
				changeTextView.setTextColor(Color.RED);
				openingPriceTextView.setTextColor(Color.RED);
				LTPTextView.setTextColor(Color.RED);
				changeTextView.append("\u25BC");
			} else if (liveInfo.getString("test4").equalsIgnoreCase("0")) {
				changeTextView.setTextColor(Color.BLACK);
				openingPriceTextView.setTextColor(Color.BLACK);
				LTPTextView.setTextColor(Color.BLACK);
			} else {
				changeTextView.setTextColor(Color.argb(255, 0, 130, 0));
				openingPriceTextView.setTextColor(Color.argb(255, 0, 130, 0));
				LTPTextView.setTextColor(Color.argb(255, 0, 130, 0));
				changeTextView.append("\u25B2");
			}

		} catch (JSONException e) {
			e.printStackTrace();

		}

		return statusView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
}

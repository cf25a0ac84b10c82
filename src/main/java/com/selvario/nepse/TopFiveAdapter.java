/*
 * Binds a list of JSON objects to rows of the given layout id, showing each object's symbol, last
 * price and change, with alternating row backgrounds.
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

public class TopFiveAdapter extends ArrayAdapter<JSONObject>
{
	Context context;
	int resource;
	String response;
	TextView symbolTextView, openingPriceTextView, LTPTextView;

	public TopFiveAdapter(Context context, int textViewResourceId, List<JSONObject> items)
	{
		super(context, textViewResourceId, items);
		// Kept for inflating new rows in getView.
		this.resource = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final JSONObject p = getItem(position);

		LinearLayout nepseLiveView;

		if (convertView == null)
		{
			// A new row wraps the inflated layout in a fresh LinearLayout. Recycled rows are cast
			// back, which works because every row this adapter creates is a LinearLayout.
			nepseLiveView = new LinearLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater li = (LayoutInflater) getContext().getSystemService(inflater);
			li.inflate(resource, nepseLiveView, true);
		} else
		{
			nepseLiveView = (LinearLayout) convertView;

		}

		// the striped backgrounds for the view
		if (position % 2 == 0)
		{
			// Even positions get a faint tint, odd ones white. Both are set each time, so recycled
			// rows never keep the wrong stripe.
			nepseLiveView.setBackgroundColor(Color.argb(10, 50, 50, 90));
		} else
		{
			nepseLiveView.setBackgroundColor(Color.WHITE);
		}

		try
		{
			symbolTextView = (TextView) nepseLiveView.findViewById(R.id.nepse_live_stock_id);
			openingPriceTextView = (TextView) nepseLiveView.findViewById(R.id.nepse_live_open);
			LTPTextView = (TextView) nepseLiveView.findViewById(R.id.nepse_live_ltp);

			symbolTextView.setText(p.getString("symbol"));

			// The view named for the opening price shows "lastPrice", and the LTP view shows
			// "change".
			openingPriceTextView.setText(p.getString("lastPrice"));
			LTPTextView.setText(p.getString("change"));

		} catch (JSONException e)
		{
			// A missing key leaves the remaining views with the text of the row this view last
			// showed.
			e.printStackTrace();
		}

		return nepseLiveView;
	}

	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
	}
}

/*
 * Fills a list row for each broker JSON object with just its telephone number. It reuses a
 * recycled row when the list supplies one and otherwise inflates the row layout into a new
 * LinearLayout.
 */
package com.selvario.nepse;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is basic adapter class which inherits the ArrayAdapter, this class is
 * used to populate the listview with a JSONObject.
 * 
 */

public class AdapterForCallBroker extends ArrayAdapter<JSONObject>  {
	TextView telNoOfFirmTextView;
	
	int resource;
	String response;
	Context context;

	public AdapterForCallBroker(Context context, int textViewResourceId,
			List<JSONObject> items) {
		super(context, textViewResourceId, items);
		// Only the resource id is kept, for the inflate call in getView; that layout has to
		// contain a TextView with id tvPhoneNumber.
		this.resource = textViewResourceId;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		LinearLayout brokerDetailsLinearLayoutView;
		final JSONObject brokersInfo = getItem(position);

		// A recycled row must be a LinearLayout built by this same method, since the cast below
		// relies on it.
		if (convertView == null) {
			brokerDetailsLinearLayoutView = new LinearLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi = (LayoutInflater) getContext()
					.getSystemService(inflater);
			vi.inflate(resource, brokerDetailsLinearLayoutView, true);
		} else {
			brokerDetailsLinearLayoutView = (LinearLayout) convertView;
		}
		try {
			
			telNoOfFirmTextView = (TextView) brokerDetailsLinearLayoutView
					.findViewById(R.id.tvPhoneNumber);
			
			// Without a "telephone" key the exception is logged and the row keeps whatever text it
			// showed before.
			telNoOfFirmTextView.setText(brokersInfo.getString("telephone"));


		} catch (JSONException e) {
			e.printStackTrace();
		}

		return brokerDetailsLinearLayoutView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
}

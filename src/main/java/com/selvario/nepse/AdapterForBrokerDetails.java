/*
 * Fills a list row for each broker JSON object with its broker code, telephone and address. It
 * inflates the row layout into a fresh LinearLayout only when the list offers no recycled view. It
 * also serves as an item click listener that shows a short toast whose text depends on the id of
 * the clicked view.
 */
package com.selvario.nepse;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is basic adapter class which inherits the ArrayAdapter, this class is
 * used to populate the listview with a JSONObject.
 * 
 */

public class AdapterForBrokerDetails extends ArrayAdapter<JSONObject> implements
		AdapterView.OnItemClickListener {
	/**
	 * Reassigned on every getView call, so these only ever point at the views of the most recently
	 * built row.
	 */
	TextView codeTextView, telNoOfFirmTextView, addressOfTextView;
	int resource;
	String response;
	Context context;

	public AdapterForBrokerDetails(Context context, int textViewResourceId,
			List<JSONObject> items) {
		super(context, textViewResourceId, items);
		this.context = context;
		this.resource = textViewResourceId;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		LinearLayout brokerDetailsLinearLayoutView;
		final JSONObject brokersInfo = getItem(position);

		// A recycled row already holds the inflated layout and is reused as is; only a brand new
		// row inflates the resource into the wrapper.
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
			codeTextView = (TextView) brokerDetailsLinearLayoutView
					.findViewById(R.id.tv_broker_code);
			telNoOfFirmTextView = (TextView) brokerDetailsLinearLayoutView
					.findViewById(R.id.tv_tel_number);

			addressOfTextView = (TextView) brokerDetailsLinearLayoutView
					.findViewById(R.id.tv_address);
	
			
			// The keys are read in order, so a missing key stops at that field and the later
			// fields keep the text left over from a recycled row.
			codeTextView.setText(brokersInfo.getString("broker_code"));
			telNoOfFirmTextView.setText(brokersInfo.getString("telephone"));
			addressOfTextView.setText(brokersInfo.getString("address"));


		} catch (JSONException e) {
			e.printStackTrace();
		}

		return brokerDetailsLinearLayoutView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only a clicked view whose id equals tv_tel_number gets the first message; every other
		// view gets the second.
		if (view.getId() == R.id.tv_tel_number) {
			Toast.makeText(context, "ok ill do it", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context, "ok wont do it", Toast.LENGTH_SHORT).show();
		}
	}
}

/*
 * Adapts a list of broker JSON objects so each row shows the object's "broker_code" and "name"
 * strings. A new row is made by inflating the given layout into a fresh LinearLayout. A recycled
 * row is cast back to LinearLayout and refilled.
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

public class BrokersAdapter extends ArrayAdapter<JSONObject>
{
	int resource;
	String response;
	Context context;
	/**
	 * Reassigned by every getView call, so these hold only the views of the row bound most
	 * recently.
	 */
	TextView nameOfFirmTextView;
	TextView codeTextView;	
	
	public BrokersAdapter(Context context, int textViewResourceId,
			List<JSONObject> items) 
	{
		super(context, textViewResourceId, items);
		this.resource = textViewResourceId;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		JSONObject brokersInfo = getItem(position);
		LinearLayout brokersLinearLayoutView; 
		// Reuse assumes convertView is a LinearLayout, which holds for rows this adapter created.
		if (convertView == null) 
		{
			brokersLinearLayoutView = new LinearLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater viewInflater;
			viewInflater = (LayoutInflater)getContext().getSystemService(inflater);
			viewInflater.inflate(resource, brokersLinearLayoutView, true);
		}
		else
			brokersLinearLayoutView = (LinearLayout) convertView;
		
		// A missing "broker_code" skips both setText calls, so a recycled row keeps the text of
		// whatever item it showed before.
		try {
			codeTextView = (TextView) brokersLinearLayoutView.findViewById(R.id.tv_code_name);
			
			nameOfFirmTextView = (TextView) brokersLinearLayoutView.findViewById(R.id.tv_name_of_firm);
			
		
			codeTextView.setText(brokersInfo.getString("broker_code"));
			
			nameOfFirmTextView.setText(brokersInfo.getString("name"));
		
		}		
		catch (JSONException e) {
			e.printStackTrace();
		}
		return brokersLinearLayoutView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
}

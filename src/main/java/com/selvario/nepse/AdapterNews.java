/*
 * Fills a list row for each news JSON object with its title and detail text. It inflates the row
 * layout into a new LinearLayout on first use and reuses recycled rows after that.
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

public class AdapterNews extends ArrayAdapter<JSONObject> {
	
	
	TextView tvNewsTitle;
	TextView tvNewsDetail;
	int resource;
	String response;
	Context context;

	public AdapterNews(Context context, int textViewResourceId,
			List<JSONObject> items) {
		super(context, textViewResourceId, items);
		// Only the resource id is stored; getView reaches the context through getContext instead.
		this.resource = textViewResourceId;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		LinearLayout linLayout;
		final JSONObject newsInfo = getItem(position);

		if (convertView == null) {
			linLayout = new LinearLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi = (LayoutInflater) getContext()
					.getSystemService(inflater);
			vi.inflate(resource, linLayout, true);
		} else {
			linLayout = (LinearLayout) convertView;
		}
		try {
			
			tvNewsTitle= (TextView) linLayout
					.findViewById(R.id.tv_news_title);
			// The title is set before the detail is read, so an object that has a title but no
			// "detail" key shows its title while the detail view keeps its earlier text.
			tvNewsTitle.setText(newsInfo.getString("title"));
			
			tvNewsDetail = (TextView) linLayout
					.findViewById(R.id.tv_news_detail);
			tvNewsDetail.setText(newsInfo.getString("detail"));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return linLayout;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
}

/*
 * Displays one news item's title and detail text. newInstance copies both strings and the position
 * from a JSONObject into the fragment arguments, and onCreateView reads them back into two
 * TextViews.
 */
package com.selvario.nepse;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailNewsFragment extends Fragment implements View.OnTouchListener {

	public static DetailNewsFragment newInstance(JSONObject news, int position) {
		DetailNewsFragment detailNewsFragment = new DetailNewsFragment();

		Bundle bundle = new Bundle();

		// Keys are put in order, so a missing title leaves all three unset and a missing detail
		// keeps only the title. The exception is logged and the fragment is still returned.
		try {
			bundle.putString("title",  news.getString("title"));
			bundle.putString("detail", news.getString("detail"));
			bundle.putInt("position", position);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		detailNewsFragment.setArguments(bundle);
		return detailNewsFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.detail_fragment_news,
				container, false);
		TextView tvTitle = (TextView) layout.findViewById(R.id.tvTitle);
		TextView tvDetail = (TextView) layout.findViewById(R.id.tvDetail);
		// Keys absent from the arguments read back as null.
		tvTitle.setText(getArguments().getString("title"));
		tvDetail.setText(getArguments().getString("detail"));


		return layout;
	}

	/**
	 * Consumes only ACTION_DOWN events; nothing in this class registers it as a listener.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return (event.getAction() == MotionEvent.ACTION_DOWN);
	}

}

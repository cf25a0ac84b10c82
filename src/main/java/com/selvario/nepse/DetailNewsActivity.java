/*
 * Shows the shared AppEssentials.news list in a swipeable pager, opening at the index given in the
 * position extra (0 when absent).
 */
package com.selvario.nepse;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;

import java.util.ArrayList;

import org.json.JSONObject;

public class DetailNewsActivity extends SherlockFragmentActivity {
	JazzyViewPager detailNewsPager;
	AdapterDetailNews detailNewsPagerAdapter;
	ArrayList<JSONObject> newsArray;
	Integer position;
	boolean breaking = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_fragment_pager);		
		ActionBar actionBar = this.getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.red_dark_background)));

		position = getIntent().getIntExtra("position", 0);
		detailNewsPager = (JazzyViewPager) findViewById(R.id.detailPager);
		// The result is unused; the call only throws, before the adapter is built, when position
		// lies outside the list.
		AppEssentials.news.get(position).toString();
		newsArray = AppEssentials.news;

		detailNewsPagerAdapter = new AdapterDetailNews(getSupportFragmentManager(), "", newsArray, detailNewsPager);
		detailNewsPager.setAdapter(detailNewsPagerAdapter);

		// Called after setAdapter, because the pager has no pages to select until it has an
		// adapter.
		detailNewsPager.setCurrentItem(position);

	}

}

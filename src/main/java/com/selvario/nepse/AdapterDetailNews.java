/*
 * Pages through a list of news JSON objects. For each page it creates a DetailNewsFragment from
 * that object and its position and registers the new fragment with the JazzyViewPager. It also
 * asks that pager which page is showing when the current title is needed.
 */
package com.selvario.nepse;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AdapterDetailNews extends FragmentStatePagerAdapter {
	private String category;
	private ArrayList<JSONObject> newsArray;
	private JazzyViewPager jazzyViewPager;
	private int randomInteger = 999;
	private int positionNow;

	public AdapterDetailNews(FragmentManager fm, String category,
			ArrayList<JSONObject> newsArray, JazzyViewPager jazzyViewPager) {
		super(fm);
		this.category = category;
		this.newsArray = newsArray;
		this.jazzyViewPager = jazzyViewPager;

	}

	@Override
	public int getCount() {
		// Return the number of views available.
		return newsArray.size();
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = DetailNewsFragment.newInstance(
				newsArray.get(position), position);
		jazzyViewPager.setObjectForPosition(fragment, position);
		// Records the last position built, which can differ from the page on screen because the
		// pager may build neighbouring pages ahead of time.
		positionNow = position;
		return fragment;
	}

	public String getNewsTitle() {
		String newsTitle;
		try {
			// Reads the pager's current item rather than positionNow; a news object without a
			// "title" key yields "nothing".
			newsTitle = newsArray.get(jazzyViewPager.getCurrentItem()).getString("title");
		} catch (JSONException e) {
			e.printStackTrace();
			newsTitle = "nothing";
		}
		return newsTitle;
	}

}

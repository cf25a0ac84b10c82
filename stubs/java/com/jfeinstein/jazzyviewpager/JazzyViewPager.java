/*
 * Stand-in for JazzyViewPager (served by no registry): a support ViewPager that keeps each page's
 * object by position, as its adapter hands them over; the page-turn animations are left out.
 */
package com.jfeinstein.jazzyviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import java.util.HashMap;

public class JazzyViewPager extends ViewPager {

	private final HashMap<Integer, Object> mObjs = new HashMap<Integer, Object>();

	public JazzyViewPager(Context context) {
		super(context);
	}

	public JazzyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setObjectForPosition(Object obj, int position) {
		mObjs.put(Integer.valueOf(position), obj);
	}

	public Object findObjectForPosition(int position) {
		return mObjs.get(Integer.valueOf(position));
	}
}

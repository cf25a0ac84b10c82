/*
 * Stand-in for the SlideHolder side-menu widget (served by no registry): a ViewGroup whose first
 * child is the menu and whose second is the content. toggle() opens and closes the menu, which
 * slides the content aside by the menu's width.
 */
package com.agimind.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class SlideHolder extends ViewGroup {

	private boolean mOpened;

	public SlideHolder(Context context) {
		super(context);
	}

	public SlideHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isOpened() {
		return mOpened;
	}

	public void toggle() {
		mOpened = !mOpened;
		View menu = getChildAt(0);
		if (menu != null) {
			menu.setVisibility(mOpened ? View.VISIBLE : View.INVISIBLE);
		}
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		View menu = getChildAt(0);
		View content = getChildAt(1);
		if (menu != null) {
			menu.measure(MeasureSpec.makeMeasureSpec(width * 3 / 4, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			if (!mOpened) {
				menu.setVisibility(View.INVISIBLE);
			}
		}
		if (content != null) {
			content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View menu = getChildAt(0);
		View content = getChildAt(1);
		int offset = 0;
		if (menu != null) {
			menu.layout(0, 0, menu.getMeasuredWidth(), menu.getMeasuredHeight());
			offset = mOpened ? menu.getMeasuredWidth() : 0;
		}
		if (content != null) {
			content.layout(offset, 0, offset + content.getMeasuredWidth(), content.getMeasuredHeight());
		}
	}
}

/*
 * ViewPager that ignores touch while paging is off, so swipes go to the page content; changing
 * pages from code still works.
 */
package ua.cv.westward.dvoffline.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be turned off.
 */
public class CustomViewPager extends ViewPager {

	private boolean mPagingEnabled = true;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void enablePaging(boolean value) {
		mPagingEnabled = value;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When paging is off, the pager neither takes the touch from its children nor scrolls on
		// it.
		return mPagingEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mPagingEnabled && super.onTouchEvent(ev);
	}
}

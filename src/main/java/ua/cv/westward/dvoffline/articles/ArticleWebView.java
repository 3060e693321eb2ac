/*
 * Tracks whether the article's bottom is within reach. Scrolling, the first frame drawn for a new
 * page and a check posted after each load all run checkBottom, which calls the listener only when
 * the answer changes. Each load resets the state to null, so the first check for the new page
 * always reports.
 */
package ua.cv.westward.dvoffline.articles;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

/**
 * WebView of an article that tells its listener when the bottom of the page comes within a
 * threshold (true) and when it leaves it (false). A page too short to scroll reports true once it
 * is loaded.
 */
public class ArticleWebView extends WebView {

	public interface OnBottomReachedListener {
		void onBottomReached(View v, boolean value);
	}

	private OnBottomReachedListener mListener;
	private int mThreshold;
	/**
	 * The last value reported, null while none was reported for the current page.
	 */
	private Boolean mBottomReached;
	/**
	 * The view height when the bottom was reached. The toolbar shown then makes the view shorter,
	 * which must not count as leaving the bottom.
	 */
	private int mReachedHeight;

	/**
	 * Reports the page if nothing did since it was loaded: a page that was not drawn, or has no
	 * content height.
	 */
	private final Runnable mLoadCheck = new Runnable() {

		@Override
		public void run() {
			// Skips the delayed check once a scroll or a drawn frame has already reported this
			// page.
			if (mBottomReached == null) {
				checkBottom();
			}
		}
	};

	public ArticleWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnBottomReachedListener(OnBottomReachedListener listener, int threshold) {
		mListener = listener;
		mThreshold = threshold;
	}

	@Override
	public void loadUrl(String url) {
		super.loadUrl(url);
		onLoadStarted();
	}

	@Override
	public void loadDataWithBaseURL(String baseUrl, String data, String mimeType,
			String encoding, String historyUrl) {
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		onLoadStarted();
	}

	@Override
	public void destroy() {
		// Drops a pending load check so it never runs against a destroyed view.
		removeCallbacks(mLoadCheck);
		super.destroy();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		checkBottom();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The first frame with content tells the new page's height.
		if (mBottomReached == null && getContentHeight() > 0) {
			checkBottom();
		}
	}

	private void onLoadStarted() {
		mBottomReached = null;
		// The same wait ArticleFragment gives a loaded page to lay out.
		removeCallbacks(mLoadCheck);
		postDelayed(mLoadCheck, 300);
	}

	private void checkBottom() {
		if (mListener == null) {
			// With no listener nothing is recorded, so the state stays null and later draws keep
			// checking.
			return;
		}

		final boolean reached = Boolean.TRUE.equals(mBottomReached);
		// Example with threshold 150: scroll range 3000, scrollY 2200 and height 700 leave 100
		// below the view, so true is reported and 700 is stored. If the toolbar then shrinks the
		// view to 600, the stored 700 still gives 100 rather than 200, and the value does not
		// flip.
		final int height = reached ? mReachedHeight : getHeight();
		final boolean value =
				computeVerticalScrollRange() - (getScrollY() + height) <= mThreshold;

		if (mBottomReached == null || mBottomReached.booleanValue() != value) {
			mBottomReached = value;
			// Recorded on every change, but read only while the reported value is true.
			mReachedHeight = getHeight();
			mListener.onBottomReached(this, value);
		}
	}
}

/*
 * Base for loaders whose result is a database cursor, managing the cursor's life on top of
 * AsyncTaskLoader. A subclass supplies buildCursor(), and loadInBackground runs it on the worker
 * thread. deliverResult stores the result and hands it out. The start, stop and reset callbacks
 * decide when to reload, cancel or close.
 */
package ua.cv.westward.dvoffline.types;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads the cursor that a subclass builds in buildCursor() and delivers that very object, so
 * callers can cast it back to the wrapper the subclass returns. The last cursor is kept and
 * delivered again on the next start; a cursor that is replaced, cancelled or reset is closed.
 */
public abstract class AbstractCursorLoader extends AsyncTaskLoader<Cursor> {

	/**
	 * Holds the cursor last delivered. This loader owns it and closes it when it is replaced or
	 * reset.
	 */
	private Cursor mCursor;

	public AbstractCursorLoader(Context context) {
		super(context);
	}

	/**
	 * Runs on the loader's thread. May return null.
	 */
	protected abstract Cursor buildCursor();

	@Override
	public Cursor loadInBackground() {
		Cursor cursor = buildCursor();
		if (cursor != null) {
			// Fills the cursor window here, off the UI thread.
			cursor.getCount();
		}
		return cursor;
	}

	@Override
	public void deliverResult(Cursor cursor) {
		if (isReset()) {
			// Nobody wants a result that arrives after a reset.
			if (cursor != null) {
				cursor.close();
			}
			return;
		}

		Cursor oldCursor = mCursor;
		mCursor = cursor;

		if (isStarted()) {
			super.deliverResult(cursor);
		}

		// An adapter's changeCursor may have closed it already.
		if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
			oldCursor.close();
		}
	}

	@Override
	public void onCanceled(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	@Override
	protected void onStartLoading() {
		if (mCursor != null) {
			deliverResult(mCursor);
		}

		// A content change since the last start, or having no cursor yet, needs a fresh query; the
		// cached cursor is still shown until the new one arrives.
		if (takeContentChanged() || mCursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();

		// Any load still in flight is cancelled before mCursor is closed and dropped.
		onStopLoading();

		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
		mCursor = null;
	}
}

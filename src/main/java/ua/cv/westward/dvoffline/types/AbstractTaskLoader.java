/*
 * Base for loaders that keep their last result. deliverResult caches it, and onStartLoading hands
 * the cache back at once. A reload happens when the content changed or nothing is cached, and
 * onReset drops the cache.
 */
package ua.cv.westward.dvoffline.types;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads one result in loadInBackground() of a subclass. The last result is kept and delivered
 * again on the next start; a null result is loaded again.
 */
public abstract class AbstractTaskLoader<T> extends AsyncTaskLoader<T> {

	private T mData;

	public AbstractTaskLoader(Context context) {
		super(context);
	}

	@Override
	public void deliverResult(T data) {
		// Cached even while stopped, so onStartLoading can deliver it again without reloading.
		mData = data;

		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		if (mData != null) {
			deliverResult(mData);
		}

		if (takeContentChanged() || mData == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		// Stopping cancels a load in progress; the cached result stays for the next start.
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();

		onStopLoading();

		mData = null;
	}
}

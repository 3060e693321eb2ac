/*
 * Only fixes the result type to a list; caching and reload rules come from AbstractTaskLoader.
 */
package ua.cv.westward.dvoffline.types;

import android.content.Context;

import java.util.List;

/**
 * AbstractTaskLoader whose result is a list.
 */
public abstract class AbstractListLoader<T> extends AbstractTaskLoader<List<T>> {

	public AbstractListLoader(Context context) {
		super(context);
	}
}

/*
 * Link handling for TextViews that swallows an ActivityNotFoundException thrown when a link is
 * tapped.
 */
package ua.cv.westward.dvoffline.utils;

import android.content.ActivityNotFoundException;
import android.text.Spannable;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * The framework's LinkMovementMethod, except that a link no application can open is ignored
 * instead of crashing the screen.
 */
public class LinkMovementMethod extends android.text.method.LinkMovementMethod {

	private static LinkMovementMethod sInstance;

	/**
	 * The instance is created on first use and then reused for every TextView.
	 */
	public static MovementMethod getInstance() {
		if (sInstance == null) {
			sInstance = new LinkMovementMethod();
		}
		return sInstance;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		try {
			return super.onTouchEvent(widget, buffer, event);
		} catch (ActivityNotFoundException e) {
			// Returning true marks the touch as handled, so the tap goes nowhere else.
			return true;
		}
	}
}

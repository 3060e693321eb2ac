/*
 * Builds an unread news message from a feed bundle or from a database cursor row.
 */
package ua.cv.westward.dvoffline.messages;

import android.os.Bundle;

import java.util.Date;

import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.types.InvalidFeedException;

public class NewsMessage extends SiteMessage {
	public static final String FEED_DATE = "data";
	public static final String FEED_TEXT = "name";

	public NewsMessage(Bundle values) throws InvalidFeedException {
		// set default values
		mType = SiteMessage.TYPE_NEWS;
		mOptions = SiteMessage.OPTION_UNREAD_MESSAGE;

		try {
			// A missing date gives null, Long.valueOf then throws, and that failure becomes
			// InvalidFeedException; the value in seconds is scaled to milliseconds.
			mDate = new Date(Long.valueOf(values.getString(FEED_DATE)) * 1000);
		} catch (Exception e) {
			throw new InvalidFeedException("news messages feed contains non-digit or empty <data> value");
		}

		mText = values.getString(FEED_TEXT);
		// A missing title is stored as an empty string, so mText is never null.
		if (mText == null)
			mText = "";
	}

	public NewsMessage(DBAdapter.MessageCursorWrapper c) {
		super(c);
	}
}

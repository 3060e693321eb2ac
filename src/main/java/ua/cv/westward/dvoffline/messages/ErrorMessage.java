/*
 * Builds an unread error message timestamped at creation time, holding the given text.
 */
package ua.cv.westward.dvoffline.messages;

import java.util.Date;

public class ErrorMessage extends SiteMessage {
	public ErrorMessage(String text) {
		mType = SiteMessage.TYPE_ERROR;
		mOptions = SiteMessage.OPTION_UNREAD_MESSAGE;
		mDate = new Date(System.currentTimeMillis());
		mText = text;
	}
}

/*
 * Downloads the news feed as XML over HTTP, walks it with a pull parser into one Bundle per item,
 * and stores each item as a NewsMessage unless a message with the same type and date is already in
 * the MESSAGES table. After parsing it records the news timestamp in preferences and deletes news
 * messages older than the configured keep period. The insert counter is a field that starts at
 * zero and is never reset, so downloadNews on a reused instance returns the total across all its
 * calls.
 */
package ua.cv.westward.dvoffline.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import ua.cv.westward.dvoffline.Preferences;
import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.helper.net.HttpHelper;
import ua.cv.westward.dvoffline.messages.NewsMessage;
import ua.cv.westward.dvoffline.messages.SiteMessage;

public class NewsDownloader {
	private static final String NEWS_FEED_URL = "http://api.dimonvideo.ru/smart/newsapi.php";
	
	private final HttpHelper mHttpHelper;
	private DBAdapter mDBAdapter;
	private Preferences mPrefs;
	/**
	 * Counts rows actually inserted by saveMessage; skipped duplicates do not add to it.
	 */
	private int mMessagesCount = 0;
	
	public NewsDownloader(final Context context) {
		mHttpHelper = HttpHelper.getInstance(context);
		mDBAdapter = DBAdapter.getInstance(context);
		mPrefs = Preferences.getInstance(context);
	}
	
	public int downloadNews() throws Exception {
		final String feed = mHttpHelper.getString(NEWS_FEED_URL);
		
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(feed));
        
        Bundle values = new Bundle();
        String value = null;
        boolean checkedValidFeed = false;
        // The loop keeps only the last non-whitespace text in value and files it under the closing
        // tag's name, so child order inside an item does not matter.
        for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
			// Feed format:
        	// <feed><item><name>,<data></item><item><name>,<data></item>... </feed>
        	if (eventType == XmlPullParser.START_TAG) {
        		// Only the first start tag is checked; if it is not feed the loop stops with
        		// nothing saved, but the timestamp and the old-message cleanup below still run.
        		if (!checkedValidFeed) {
        			if (!xpp.getName().equals("feed"))
        				break;
        			checkedValidFeed = true;
        		}
    		} else if (eventType == XmlPullParser.TEXT) {
    			// Whitespace between tags resets value, so indentation is never stored, and an
    			// element holding only spaces adds no key.
    			if (xpp.isWhitespace())
    				value = null;
    			else
    				value = xpp.getText();
            } else if (eventType == XmlPullParser.END_TAG) {
        		String key = xpp.getName();
        		if (key.equals("data") || key.equals("name")) {
        			// An empty name or data element adds no key, so a message can be built from a
        			// bundle holding just one of the two keys.
        			if (value != null) {
        				values.putString(key, value);
        				value = null;
        			}
        		} else if (key.equals("item")) {
    				// Items with neither key are skipped, and clearing the bundle keeps fields
    				// from leaking into the next item.
    				if (values.size() > 0)
    					saveMessage(new NewsMessage(values));
    				values.clear();
        		}
        	}
        }
        mPrefs.setTimestamp(Preferences.Timestamp.NEWS);
        deleteOldMessages();
		return mMessagesCount;
	}

	private void saveMessage(final NewsMessage msg) {
		if (!isMessageExists(msg)) {
			mDBAdapter.insertMessage(msg);
			mMessagesCount++;
		}
	}

	/**
	 * Duplicates are matched on type plus date in milliseconds, so two news items sharing the same
	 * date count as one and only the first is stored.
	 */
	private boolean isMessageExists(final NewsMessage msg) {
		final SQLiteDatabase db = mDBAdapter.getDatabase();
		final String where = "type=? AND date=?";
		final String[] args = {String.valueOf(msg.getType()), String.valueOf(msg.getDate().getTime())};
		Cursor c = db.query("MESSAGES", null, where, args, null, null, null);
		try {
			if (c.moveToFirst())
				return true;
		} finally {
			c.close();
		}
		return false;
	}
	
	private void deleteOldMessages() {
		// Keep days become seconds; 7 days gives 604800, so with now in epoch seconds the cutoff
		// is now minus 604800.
		final long keep = mPrefs.getNewsKeepDays() * 24 * 60 * 60;
		final long now = System.currentTimeMillis() / 1000;
		long date = now - keep;
		// message type 2: news
		mDBAdapter.deleteMessages(SiteMessage.TYPE_NEWS, date);
	}

}

/*
 * Takes a snapshot of the counters: the constructor runs eight COUNT queries on the caller's
 * thread, each through count, and nothing here updates the public fields afterwards.
 */
package ua.cv.westward.dvoffline.informer.counter;

import android.database.Cursor;

import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.messages.MessagesCounters;
import ua.cv.westward.dvoffline.messages.SiteMessage;
import ua.cv.westward.dvoffline.types.Article;

/**
 * Counters of unread articles, inbox mail, news and errors.
 */
public class CountersData {
	public int unreadArticles;
	public int totalMessages;
	public int unreadMessages;
	public int newMessages;
	public int unreadNews;
	public int unreadErrors;

	/**
	 * Counts from the database.
	 */
	public CountersData(DBAdapter dba) {
		// SQLite applies & before =, so the test reads as (options & flag) = 0, which means the
		// read bit is clear.
		unreadArticles = count(dba, "SELECT COUNT(*) FROM " + DBAdapter.TABLE_ARTICLES +
				" WHERE " + DBAdapter.KEY_ARTICLE_OPTIONS + " & ?=0", Article.OPTION_READ);

		MessagesCounters inbox = getMessagesCounters(dba, SiteMessage.TYPE_PM_INBOX);
		totalMessages = inbox.total;
		unreadMessages = inbox.unread;
		// Counts inbox rows whose new-message bit is set, independently of the unread bit counted
		// just above.
		newMessages = count(dba, "SELECT COUNT(*) FROM " + DBAdapter.TABLE_MESSAGES +
				" WHERE " + DBAdapter.KEY_MSG_TYPE + "=? AND " + DBAdapter.KEY_MSG_OPTIONS + " & ?<>0",
				SiteMessage.TYPE_PM_INBOX, SiteMessage.OPTION_NEW_MESSAGE);

		unreadNews = getMessagesCounters(dba, SiteMessage.TYPE_NEWS).unread;
		unreadErrors = getMessagesCounters(dba, SiteMessage.TYPE_ERROR).unread;
	}

	/**
	 * Total and unread (option 1) messages of the type.
	 */
	private static MessagesCounters getMessagesCounters(DBAdapter dba, int type) {
		String sql = "SELECT COUNT(*) FROM " + DBAdapter.TABLE_MESSAGES +
				" WHERE " + DBAdapter.KEY_MSG_TYPE + "=?";
		int total = count(dba, sql, type);
		// The unread query extends the total one, so its arguments follow the placeholders in
		// order: type, then the option bit.
		int unread = count(dba, sql + " AND " + DBAdapter.KEY_MSG_OPTIONS + " & ?<>0",
				type, SiteMessage.OPTION_UNREAD_MESSAGE);
		return new MessagesCounters(total, unread);
	}

	private static int count(DBAdapter dba, String sql, int... values) {
		String[] args = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			args[i] = String.valueOf(values[i]);
		}
		Cursor c = dba.rawQuery(sql, args);
		try {
			// An empty result gives 0, and the finally closes the cursor even when reading fails.
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}
}

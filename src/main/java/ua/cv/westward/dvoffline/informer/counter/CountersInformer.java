/*
 * Every recount goes through recount, which builds CountersData from the database and hands it to
 * ActionInformer and the widget. updateCounter adds notifications and a "TaskEvent" broadcast;
 * update does neither. Both are synchronized on the single instance, so two recounts never
 * interleave their reads and writes of the stored counts. Flag 1, set by the mailbox screen
 * through setFlag, holds back only the mail notification.
 */
package ua.cv.westward.dvoffline.informer.counter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ua.cv.westward.dvoffline.IconWidget;
import ua.cv.westward.dvoffline.Preferences;
import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.informer.ActionInformer;
import ua.cv.westward.dvoffline.informer.TaskEvent;
import ua.cv.westward.dvoffline.messages.MailMessage;
import ua.cv.westward.dvoffline.messages.SiteMessage;
import ua.cv.westward.dvoffline.utils.MailNotification;
import ua.cv.westward.dvoffline.utils.Notification;

/**
 * Recounts the counters after the background tasks change the database, and passes them to
 * ActionInformer, the home screen widget and the notifications. Called from background threads.
 */
public class CountersInformer {
	// Counts of the last recount, kept between runs so that a notification is posted only when
	// its count has grown.
	private static final String KEY_LAST_ARTICLES = "COUNTER_ARTICLES";
	private static final String KEY_LAST_NEWS = "COUNTER_NEWS";
	private static final String KEY_LAST_MAIL = "COUNTER_MAIL";

	private static CountersInformer mInstance = null;

	private final Context mContext;
	// Flag 1: the mailbox screen is started.
	private volatile int mFlags = 0;

	private CountersInformer(Context context) {
		// Keeps the application context, so the singleton does not hold an activity.
		mContext = context.getApplicationContext();
	}

	public static synchronized CountersInformer getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new CountersInformer(context);
		}
		return mInstance;
	}

	public synchronized void setFlag(int flag, boolean value) {
		if (value) {
			mFlags |= flag;
		} else {
			mFlags &= ~flag;
		}
	}

	/**
	 * Recounts and refreshes the widget, without notifications or event.
	 */
	public synchronized void update() {
		recount();
	}

	/**
	 * Recounts, posts the notifications of grown counters, then delivers the event to the
	 * observers of ActionInformer in place of a STOP.
	 */
	public synchronized void updateCounter(TaskEvent event) {
		final CountersData data = recount();

		final Preferences prefs = Preferences.getInstance(mContext);
		// Night time does not skip notifications; it only makes them silent.
		final boolean silent = isNightTime(prefs);
		if (hasGrown(prefs, KEY_LAST_ARTICLES, data.unreadArticles)) {
			Notification.ARTICLES.show(mContext, data.unreadArticles, silent);
		}
		if (hasGrown(prefs, KEY_LAST_NEWS, data.unreadNews)) {
			Notification.NEWS.show(mContext, data.unreadNews, silent);
		}
		// No mail notification while the mailbox is on the screen.
		if (hasGrown(prefs, KEY_LAST_MAIL, data.newMessages) && (mFlags & 1) == 0) {
			showMailNotification(silent);
		}

		// The broadcast carries no "Message" extra, so ActionInformer's extra message becomes null
		// after it.
		final Intent i = new Intent("TaskEvent");
		i.putExtra("Event", event.name());
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
	}

	private CountersData recount() {
		final CountersData data = new CountersData(DBAdapter.getInstance(mContext));
		ActionInformer.getInstance(mContext).setData(data);
		IconWidget.update(mContext, data);
		return data;
	}

	/**
	 * Stores the count and tells whether it is above the stored one.
	 */
	private boolean hasGrown(Preferences prefs, String key, int count) {
		// The count is stored as a string and read back with a "0" default, so the first run
		// notifies any count above 0. Example: with 3 stored, a count of 5 stores 5 and notifies;
		// a count of 2 stores 2 without notifying, and a later 3 notifies again.
		final int last = prefs.getInt(key, "0");
		if (count != last) {
			prefs.putString(key, Integer.toString(count));
		}
		return count > last;
	}

	/**
	 * One new inbox message is shown with its text, several as a list of authors and titles.
	 */
	private void showMailNotification(boolean silent) {
		final List<MailMessage> list = new ArrayList<MailMessage>();
		final DBAdapter.MessageCursorWrapper c = DBAdapter.getInstance(mContext).getMessagesCursor(
				SiteMessage.TYPE_PM_INBOX, SiteMessage.OPTION_NEW_MESSAGE);
		try {
			if (c.moveToFirst()) {
				do {
					list.add(new MailMessage(c));
				} while (c.moveToNext());
			}
		} finally {
			c.close();
		}

		final MailNotification note = new MailNotification(mContext);
		// An empty list, when no new message is found, also takes the list branch.
		if (list.size() == 1) {
			note.show(list.get(0), silent);
		} else {
			final List<String> lines = new ArrayList<String>();
			for (MailMessage msg : list) {
				lines.add(msg.getAuthor() + ": " + msg.getText());
			}
			note.show(lines, silent);
		}
	}

	/**
	 * True when night mode is on and the time is between its start and end; the night may pass
	 * midnight, e.g. 23:00 - 07:00.
	 */
	private boolean isNightTime(Preferences prefs) {
		if (!prefs.getBoolean(Preferences.KEY_NIGHT_MODE, false)) {
			return false;
		}
		final Calendar start = prefs.getDate(Preferences.KEY_NIGHT_MODE_START, "00:00");
		final Calendar end = prefs.getDate(Preferences.KEY_NIGHT_MODE_END, "00:00");
		final Calendar now = Calendar.getInstance();
		// Equal start and end, including the "00:00" defaults, mean there is no night at all.
		if (start.before(end)) {
			return !now.before(start) && now.before(end);
		}
		if (end.before(start)) {
			// When end is before start, a time after start or a time before end both count as
			// night.
			return !now.before(start) || now.before(end);
		}
		return false;
	}
}

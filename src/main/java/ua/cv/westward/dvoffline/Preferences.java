/*
 * Reads and writes the app's settings, all kept in one private SharedPreferences file, and turns
 * the stored strings and flags into typed values. One shared instance is created lazily through
 * getInstance and holds the application context, the preferences handle and a cached
 * ArticlesViewOptions that reload refreshes after settings are edited. Numeric settings are stored
 * as strings and parsed on each read, falling back to a default when parsing fails. getUpdateFlags
 * combines timestamp ages and startup switches into a bit mask, and setDelayedUpdateMail
 * reschedules the mail alarm when the hold state changes.
 */
package ua.cv.westward.dvoffline;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import ua.cv.westward.dvoffline.forum.ForumListActivity;
import ua.cv.westward.dvoffline.messages.MessagesViewOptions;
import ua.cv.westward.dvoffline.messages.mailbox.MailboxActivity;
import ua.cv.westward.dvoffline.sections.SectionsActivity;
import ua.cv.westward.dvoffline.types.ArticlesDownloaderOptions;
import ua.cv.westward.dvoffline.types.ArticlesViewOptions;
import ua.cv.westward.dvoffline.types.NetworkOption;
import ua.cv.westward.dvoffline.utils.AlarmsUtils;
import ua.cv.westward.dvoffline.utils.Notification;
import ua.cv.westward.dvoffline.utils.Utils;

public class Preferences {

	/**
	 * PreferencesActivity passes this same file name to its PreferenceManager, so the settings
	 * screen edits the values this class reads; the two must stay equal.
	 */
	public static final String FILENAME = "dvoffline";
	public static final String API_URL = "http://api.dimonvideo.ru";
	public static final String WEBSITE_URL = "https://dimonvideo.ru";
	public static final String MAIL_URL = WEBSITE_URL + "/pm";
	public static final String SMART_URL = "https://m." + WEBSITE_URL.replace("https://", "").replace("http://", "");

	/**
	 * These three start-up switches are read only by getUpdateFlags, which maps them to the
	 * UPDATE_*_STARTUP bits.
	 */
	private static final String KEY_ARTICLES_UPDATE_START = "ARTICLES_UPDATE_START";
	private static final String KEY_PM_UPDATE_START = "PM_UPDATE_START";
	private static final String KEY_FORUM_UPDATE_START = "FORUM_UPDATE_START";

	public static final String KEY_NIGHT_MODE = "NIGHT_MODE";
	public static final String KEY_NIGHT_MODE_START = "NIGHT_START";
	public static final String KEY_NIGHT_MODE_END = "NIGHT_END";
	public static final String KEY_AUTO_RELOAD = "AUTO_RELOAD";
	public static final String KEY_PM_RELOAD = "RELOAD_PM";
	public static final String KEY_NETWORK_AUTO = "NETWORK_AUTO";
	public static final String KEY_NETWORK_PM = "NETWORK_PM";
	private static final String KEY_LOAD_NEWS = "LOAD_NEWS";
	private static final String KEY_KEEP_NEWS = "KEEP_NEWS";
	private static final String KEY_HOLD_PM = "HOLD_PM";
	private static final String KEY_KEEP_PM = "KEEP_PM";
	private static final String KEY_VOLUME_NAVIGATION = "VOLUME_NAV";
	/**
	 * Combined with Flag.name() to form the stored key, so Flag.WELCOME is kept under
	 * "FLAG_WELCOME".
	 */
	private static final String KEY_FLAG_PREFIX = "FLAG_";
	private static final String KEY_WIDGET_COUNTER = "WIDGET_COUNTER";
	private static final String KEY_WIDGET_ONCLICK = "WIDGET_ONCLICK";
	private static final String KEY_LOG_STACK_TRACE = "LOG_STACK_TRACE";

	/**
	 * Bits returned by getUpdateFlags: the low bits mean that stored data is stale, and the bits
	 * from 0x0100 up reflect user settings, so both groups can be tested on one int.
	 */
	public static final int UPDATE_CATEGORIES = 0x0001;
	public static final int UPDATE_NEWS_MESSAGES = 0x0002;
	public static final int UPDATE_DAILY = 0x0004;
	public static final int UPDATE_ARTICLES_ENABLED = 0x0100;
	public static final int UPDATE_ARTICLES_STARTUP = 0x0200;
	public static final int UPDATE_PM_STARTUP = 0x0400;
	public static final int UPDATE_FORUM_STARTUP = 0x0800;

	public enum Flag {
		WELCOME
	}
    
    /**
     * Each constant is stored under "TS_" plus its name, so renaming a constant orphans its saved
     * timestamp.
     */
    public enum Timestamp {
    	CATEGORIES,
    	NEWS,
    	ARTICLES,
    	MAIL,
    	DAILY, FORUM_VIEW;
    }

	public enum WidgetCounterType {
		Articles,
		News,
		PM
	}

	/**
	 * Stored by constant name and mapped to the activity class that a widget click opens;
	 * getWidgetOnClickType falls back to Home for a name that doesn't match.
	 */
	public enum WidgetOnClickType {
		Home(MainActivity.class),
		Sections(SectionsActivity.class),
		Forum(ForumListActivity.class),
		PM(MailboxActivity.class);

		private final Class<?> cls;

		private WidgetOnClickType(Class<?> cls) {
			this.cls = cls;
		}

		public Class<?> getActionClass() {
			return cls;
		}
	}

	/**
	 * Created by the first getInstance call and kept for the life of the process.
	 */
	private static Preferences mInstance = null;

	private final Context mContext;
	private final SharedPreferences mPrefs;
	private final ArticlesViewOptions mViewOptions;

	/**
	 * Keeps the application context instead of the caller's so the shared instance can outlive
	 * whichever activity created it.
	 */
	protected Preferences(Context context) {
		mContext = context.getApplicationContext();
		mPrefs = mContext.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		mViewOptions = new ArticlesViewOptions(context, mPrefs);
	}

	/**
	 * Synchronized so two threads can't both see null and build two instances; later calls ignore
	 * their context argument.
	 */
	public static synchronized Preferences getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new Preferences(context);
		}
		return mInstance;
	}

	/**
	 * Only the cached view options need refreshing; every other getter reads mPrefs directly on
	 * each call.
	 */
	public void reload() {
		mViewOptions.reload(mPrefs);
	}

	public SharedPreferences getSharedPreferences() {
		return mPrefs;
	}

	public ArticlesViewOptions getArticlesViewOptions() {
		return mViewOptions;
	}

	/**
	 * Unlike the cached article options, a new object is built on every call.
	 */
	public MessagesViewOptions getMessagesViewOptions() throws IOException {
		return new MessagesViewOptions(mContext, mPrefs);
	}

	/**
	 * A stored "0", or a value that isn't a number, yields 0, which getUpdateFlags treats as
	 * automatic article updates being off.
	 */
	public long getUpdateArticlesInterval() {
		long interval = 0;
		try {
			interval = Long.parseLong(mPrefs.getString(KEY_AUTO_RELOAD, "0"));
		} catch (NumberFormatException e) {}
		return interval;
	}

	public boolean canLoadArticles() {
		// Articles default to "WiFi" while mail defaults to "Any" in canSyncMail;
		// NetworkOption.check decides whether the current connection meets the stored choice.
		return NetworkOption.check(mContext, mPrefs.getString(KEY_NETWORK_AUTO, "WiFi"));
	}

	public ArticlesDownloaderOptions getDownloaderOptions() {
		return new ArticlesDownloaderOptions(mContext, mPrefs);
	}

	/**
	 * As with the article interval, the setting is a string, and an unparsable value keeps the
	 * default.
	 */
	public long getUpdateMailInterval() {
		long interval = 36000000L; // 10 hours
		try {
			interval = Long.parseLong(mPrefs.getString(KEY_PM_RELOAD, Long.toString(interval))); // 10 hours
		} catch (NumberFormatException e) {}
		return interval;
	}

	public boolean canSyncMail() {
		return NetworkOption.check(mContext, mPrefs.getString(KEY_NETWORK_PM, "Any"));
	}

	/**
	 * Falls back to 90 days when the key is absent or not an integer.
	 */
	public int getKeepPMDays() {
		int days = 90;
		try {
			days = Integer.parseInt(mPrefs.getString(KEY_KEEP_PM, Integer.toString(days)));
		} catch (NumberFormatException e) {}
		return days;
	}

	/**
	 * Acts only when the stored hold flag changes. While held, the mail alarm is stretched to at
	 * least 5 h (18,000,000 ms), and a longer interval, or none (0), is left alone. On release the
	 * configured interval is restored.
	 */
	public void setDelayedUpdateMail(boolean holdFlag) {
		boolean storedFlag = mPrefs.getBoolean(KEY_HOLD_PM, false);
		if(storedFlag != holdFlag) {
			SharedPreferences.Editor ed = mPrefs.edit();
			ed.putBoolean(KEY_HOLD_PM, holdFlag);
			ed.commit();

			// Read after the commit so the configured interval is used; with a 1 h setting
			// (3,600,000 ms) a hold stretches the alarm to 5 h, and release sets it back to 1 h.
			long interval = getUpdateMailInterval();
			if(holdFlag) {
				if(interval > 0 && interval < 5 * 3600 * 1000L) {
					AlarmsUtils.updateAlarm(mContext, AlarmsUtils.Alarm.MAIL, 5 * 3600 * 1000L);
				}
			} else {
				AlarmsUtils.updateAlarm(mContext, AlarmsUtils.Alarm.MAIL, interval);
			}
		}
	}

	public boolean getVolumeNavigation() {
		return mPrefs.getBoolean(KEY_VOLUME_NAVIGATION, false);
	}

	/**
	 * Returns the previous value, 0 when never set, so a caller can learn how old the last run was
	 * while marking the new one.
	 */
	public long setTimestamp(Timestamp ts) {
		String key = "TS_" + ts.name();
		SharedPreferences.Editor ed = mPrefs.edit();
		long old_ts = mPrefs.getLong(key, 0);
		ed.putLong(key, System.currentTimeMillis());
		ed.commit();
		return old_ts;
	}

	public long getTimestamp(Timestamp ts) {
		String key = "TS_" + ts.name();
		return mPrefs.getLong(key, 0);		
	}

	/**
	 * Example: categories older than 7 days and a nonzero article interval give 0x0001 | 0x0100 =
	 * 0x0101; with no condition met the result is 0.
	 */
	public int getUpdateFlags() {
		int result = 0;

		long ts = getTimestamp(Timestamp.CATEGORIES);
		if (Utils.diffDays(ts) > 7) {
			result |= UPDATE_CATEGORIES;
		}

		if(mPrefs.getBoolean(KEY_LOAD_NEWS, true) && Utils.diffHours(getTimestamp(Timestamp.NEWS)) > 4) {
			result |= UPDATE_NEWS_MESSAGES;
		}
		if(Utils.diffDays(getTimestamp(Timestamp.DAILY)) > 1) {
			result |= UPDATE_DAILY;
		}
		if(getUpdateArticlesInterval() > 0) {
			result |= UPDATE_ARTICLES_ENABLED;
		}
		if(mPrefs.getBoolean(KEY_ARTICLES_UPDATE_START, false)) {
			result |= UPDATE_ARTICLES_STARTUP;
		}
		if(mPrefs.getBoolean(KEY_PM_UPDATE_START, false)) {
			result |= UPDATE_PM_STARTUP;
		}
		if(mPrefs.getBoolean(KEY_FORUM_UPDATE_START, false)) {
			result |= UPDATE_FORUM_STARTUP;
		}

		return result;
	}

	/**
	 * Integer.valueOf is auto-unboxed, and the broad catch leaves 7 for a missing or non-numeric
	 * value.
	 */
	public int getNewsKeepDays() {
		int days = 7;
		try {
			days = Integer.valueOf(mPrefs.getString(KEY_KEEP_NEWS, "7"));
		} catch (Exception e) {}
		return days;
	}

	/**
	 * valueOf throws on an unknown name, so a stale or hand-edited value falls back to Articles.
	 */
	public WidgetCounterType getWidgetCounterType() {
		WidgetCounterType type;
		try {
			type = WidgetCounterType.valueOf(mPrefs.getString(KEY_WIDGET_COUNTER, WidgetCounterType.Articles.name()));
		} catch (Exception e) {
			type = WidgetCounterType.Articles;
		}
		return type;
	}

	public WidgetOnClickType getWidgetOnClickType() {
		WidgetOnClickType type;
		try {
			type = WidgetOnClickType.valueOf(mPrefs.getString(KEY_WIDGET_ONCLICK, WidgetOnClickType.Home.name()));
		} catch (Exception e) {
			type = WidgetOnClickType.Home;
		}
		return type;
	}

	public boolean isNotificationEnabled(Notification note) {
		return mPrefs.getBoolean(note.getEnabledKey(), false);
	}

	public boolean isNotificationVibro(Notification note) {
		return mPrefs.getBoolean(note.getVibroKey(), false);
	}

	/**
	 * A missing tone key gives null rather than an empty Uri.
	 */
	public Uri getNotificationSound(Notification note) {
		String value = mPrefs.getString(note.getToneKey(), null);
		return value != null ? Uri.parse(value) : null;
	}

	public boolean hasStackTraceLog() {
		return mPrefs.getBoolean(KEY_LOG_STACK_TRACE, false);
	}

	/**
	 * Unset flags read as false.
	 */
	public boolean getFlag(Preferences.Flag flag) {
		return getFlag(flag, false);
	}

	public boolean getFlag(Preferences.Flag flag, boolean defValue) {
		String key = KEY_FLAG_PREFIX + flag.name();
		return mPrefs.getBoolean(key, defValue);
	}

	public void setFlag(Preferences.Flag flag, boolean value) {
		String key = KEY_FLAG_PREFIX + flag.name();
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * The stored value is "HH:MM": "22:30" gives today at 22:30:00, while "22" lacks a second part
	 * and leaves minutes at 0 through the caught exception.
	 */
	public Calendar getDate(final String key, final String defValue) {
		final String[] values = mPrefs.getString(key, defValue).split(":");

		int hours = 0;
		try {
			hours = Integer.parseInt(values[0]);
		} catch(Exception ex) {}
		int minutes = 0;
		try {
			minutes = Integer.parseInt(values[1]);
		} catch(Exception ex) {}

		Calendar c = GregorianCalendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hours);
		c.set(Calendar.MINUTE, minutes);
		c.set(Calendar.SECOND, 0);
		return c;
	}

	public boolean getBoolean(final String key, final boolean defValue) {
		return mPrefs.getBoolean(key, defValue);
	}

	/**
	 * The value is stored as a string and parsed here; the default is also a string so both paths
	 * go through Integer.parseInt.
	 */
	public int getInt(final String key, final String defValue) {
		int value;
		try {
			value = Integer.parseInt(mPrefs.getString(key, defValue));
		} catch (Exception ex) {
			value = Integer.parseInt(defValue);
		}
		return value;
	}

	/**
	 * commit writes synchronously, so the value is on disk when this method returns.
	 */
	public void putString(String key, String value) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(key, value);
		editor.commit();
	}

}

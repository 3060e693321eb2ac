/*
 * Base for the app-level tests: before every test it connects a WiFi network, and it offers small
 * helpers over Robolectric shadows and the app's singletons. Tests write state through set(),
 * row() and article(), act, and read the results back through count(), prefs(), alarm() and
 * started(). started() drains a queue and alarm() scans the current schedule, so each should be
 * called right after the action it checks.
 */
package ua.cv.westward.dvoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;

import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.informer.ActionInformer;
import ua.cv.westward.dvoffline.informer.TaskEvent;
import ua.cv.westward.dvoffline.service.WorkerService;

/** Helpers of the shell tests: preferences, rows, the network, alarms, started services. */
public abstract class ShellTestCase extends AppTestCase {
	/**
	 * Milliseconds; DAY is 86400000.
	 */
	protected static final long HOUR = 3600000L, DAY = 24 * HOUR;

	@Before
	public void setUpShell() {
		// Every test starts online over WiFi; a test goes offline with network(-1).
		network(ConnectivityManager.TYPE_WIFI);
	}

	protected String text(int resId) {
		return app().getString(resId);
	}

	protected SharedPreferences prefs() {
		return Preferences.getInstance(app()).getSharedPreferences();
	}

	/** Stamps the periodic tasks' times now, so that none of them is due. */
	protected void fresh() {
		long now = System.currentTimeMillis();
		set("TS_CATEGORIES", now, "TS_NEWS", now, "TS_DAILY", now);
	}

	protected void row(String table, Object... kv) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) {
			// Keys and values alternate, and every value is stored as its string form; an odd
			// number of arguments throws ArrayIndexOutOfBoundsException.
			cv.put((String) kv[i], String.valueOf(kv[i + 1]));
		}
		DBAdapter.getInstance(app()).insert(table, cv);
	}

	protected void article(int siteid, int options) {
		// Every article sits in section 1, android, category 1; only siteid, the title built from
		// it, and options vary.
		row("ARTICLES", "siteid", siteid, "sectid", 1, "sectname", "android", "catid", 1, "catname", "Игры",
				"title", "Статья " + siteid, "options", options);
	}

	protected int count(String table, String where) {
		// table and where are pasted into the SQL text, so they must be valid SQL fragments; a
		// null where counts every row.
		Cursor c = DBAdapter.getInstance(app()).rawQuery("SELECT COUNT(*) FROM " + table
				+ (where == null ? "" : " WHERE " + where), null);
		try {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			c.close();
		}
	}

	/** The command letters of the services started since the last call. */
	protected String started() {
		StringBuilder sb = new StringBuilder();
		Intent i;
		while ((i = shadowOf(app()).getNextStartedService()) != null) {
			// An intent without a command extra shows as '?'; the queue is drained, so a second
			// call returns only starts made after the first.
			sb.append(i.getCharExtra(WorkerService.TAG_COMMAND, '?'));
		}
		return sb.toString();
	}

	/** A connected network of the type, or none for -1. */
	protected void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(ni);
	}

	/** Sends a task event as the tasks do. */
	protected void event(TaskEvent event) {
		// The informer instance is obtained first, so it exists when the event is broadcast.
		ActionInformer.getInstance(app());
		// The event goes out as its enum name in the Event extra of a local TaskEvent broadcast.
		LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("TaskEvent").putExtra("Event", event.name()));
		idle();
	}

	protected AlarmManager alarms() {
		return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
	}

	/** The scheduled alarm of the type (ARTICLES, MAIL), or null. */
	protected ScheduledAlarm alarm(String type) {
		for (ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms()) {
			// Matches the Type extra of the intent saved in the alarm's PendingIntent; the first
			// match is returned.
			if (type.equals(shadowOf(a.operation).getSavedIntent().getStringExtra("Type")))
				return a;
		}
		return null;
	}
}

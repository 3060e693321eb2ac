/*
 * Tests the background tasks. It checks which periodic and startup tasks start for given stamps,
 * settings and networks, and what the news and daily tasks leave in the database. It also checks
 * how errors reach the event log and that an old database upgrades. Stamps are set relative to now
 * with stamp() and fresh(), and started services are read as command letters. drain() waits for
 * the AsyncTasks queued so far before results are checked.
 */
package ua.cv.westward.dvoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.helper.TaskHelper;
import ua.cv.westward.dvoffline.informer.ActionInformer;
import ua.cv.westward.dvoffline.service.ServiceCommand;
import ua.cv.westward.dvoffline.utils.Commands;

public class TasksTest extends ShellTestCase {

	@Test
	public void updateFlagsThresholds() {
		Preferences prefs = Preferences.getInstance(app());
		// Ages of 8 days, 5 hours and 2 days give 0x7, while an hour less each (a minute less for
		// news) give 0, so each threshold lies between those two values.
		stamp(8 * DAY, 5 * HOUR, 2 * DAY);
		assertEquals(0x7, prefs.getUpdateFlags());
		stamp(8 * DAY - HOUR, 5 * HOUR - 60000, 2 * DAY - HOUR);
		assertEquals(0, prefs.getUpdateFlags());
		// News is five hours old, yet with LOAD_NEWS off, auto reload on and the three startup
		// options set, the flags are exactly 0xF00.
		stamp(0, 5 * HOUR, 0);
		set("LOAD_NEWS", false, "AUTO_RELOAD", "3600000", "ARTICLES_UPDATE_START", true, "PM_UPDATE_START", true,
				"FORUM_UPDATE_START", true);
		assertEquals(0xF00, prefs.getUpdateFlags());
	}

	@Test
	public void periodicTasksRunByAgeAndNetwork() throws Exception {
		set("FAVORITES_DELETE", false, "FAVORITES_COUNT", "1");
		article(1, 2);
		article(2, 2);
		// Event-log ts values are in seconds: the row 8 days old must be removed and the one 6
		// days old kept.
		long now = System.currentTimeMillis() / 1000;
		row("MESSAGES", "type", 1, "text", "Старая ошибка", "ts", now - 8 * 86400);
		row("MESSAGES", "type", 1, "text", "Ошибка", "ts", now - 6 * 86400);
		TaskHelper helper = new TaskHelper(app());
		helper.startPeriodicTasks();
		assertEquals("CND", started());
		drain();
		// With FAVORITES_DELETE off and FAVORITES_COUNT 1, the two articles with options 2 trigger
		// the favorites-limit toast.
		assertEquals(text(R.string.msg_favorites_limit), ShadowToast.getTextOfLatestToast());
		assertEquals(1, count("MESSAGES", "type=1"));
		assertTrue(prefs().getLong("TS_DAILY", 0) > 0);

		set("TS_DAILY", 0L, "AUTO_RELOAD", "3600000");
		helper.startPeriodicTasks();
		assertEquals("", started());
		assertTrue(prefs().getLong("TS_DAILY", 0) > 0);

		set("TS_DAILY", 0L, "AUTO_RELOAD", "0");
		// Offline with auto reload off, only D starts.
		network(-1);
		helper.startPeriodicTasks();
		assertEquals("D", started());
		drain();
	}

	@Test
	public void startupTasksFollowTheirSettings() {
		fresh();
		set("ARTICLES_UPDATE_START", true, "PM_UPDATE_START", true, "FORUM_UPDATE_START", true);
		Robolectric.buildActivity(MainActivity.class).setup();
		// With all three startup settings on, Z, M and F start in that order; offline, nothing
		// starts.
		assertEquals("ZMF", started());
		network(-1);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("", started());
	}

	@Test
	public void newsUpdateKeepsOnlyRecentNews() throws Exception {
		startSite("shell.xml");
		set("KEEP_NEWS", "1");
		long now = System.currentTimeMillis() / 1000;
		// With KEEP_NEWS 1, the two-day-old row is removed and the twelve-hour-old one kept;
		// together with the fetched news that leaves three type-2 rows.
		row("MESSAGES", "type", 2, "text", "Старая", "ts", now - 2 * 86400);
		row("MESSAGES", "type", 2, "text", "Вчерашняя", "ts", now - 12 * 3600);
		Commands.startService(app(), ServiceCommand.UPDATE_NEWS, null);
		runServices();
		assertEquals(3, count("MESSAGES", "type=2"));
		assertEquals(0, count("MESSAGES", "text='Старая'"));
	}

	@Test
	public void stackTraceSettingFillsTheEventLog() throws Exception {
		// The site is stopped, so the news task fails and logs an error; the informer exists
		// before the service runs.
		startSite("shell.xml").stop();
		ActionInformer.getInstance(app());
		set("LOG_STACK_TRACE", true);
		Commands.startService(app(), ServiceCommand.UPDATE_NEWS, null);
		runServices();
		set("LOG_STACK_TRACE", false);
		Commands.startService(app(), ServiceCommand.UPDATE_NEWS, null);
		runServices();
		// Rows are read in insert order. The first error carries the task tag and a stack trace.
		// The second, logged with LOG_STACK_TRACE off, has no at lines.
		Cursor c = DBAdapter.getInstance(app()).rawQuery("SELECT text FROM MESSAGES WHERE type=1 ORDER BY _id", null);
		try {
			c.moveToFirst();
			assertTrue(c.getString(0).startsWith("[NewsMessagesTask] "));
			assertTrue(c.getString(0).contains("\nat ua.cv.westward.dvoffline."));
			c.moveToNext();
			assertFalse(c.getString(0).contains("\nat "));
		} finally {
			c.close();
		}
	}

	@Test
	public void versionTwoDatabaseUpgradesWithItsArticles() {
		File path = app().getDatabasePath(DBAdapter.DATABASE_NAME);
		path.getParentFile().mkdirs();
		// Writes a version-2 database file with the old ARTICLES schema and one row before the app
		// first opens it.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		old.execSQL("CREATE TABLE ARTICLES (_id integer primary key autoincrement, siteid integer not null, "
				+ "sectid integer not null, sectname text not null, catid integer not null, catname text not null, "
				+ "title text, date long default 0, author text, options integer default 0, load_ts long default 0)");
		old.execSQL("INSERT INTO ARTICLES (siteid, sectid, sectname, catid, catname) VALUES (1, 1, 'android', 1, 'Игры')");
		old.setVersion(2);
		old.close();

		// The app's first access upgrades the file: the old row survives next to the new one, and
		// MESSAGES accepts an extra_id value.
		article(2, 0);
		assertEquals(2, count("ARTICLES", null));
		row("MESSAGES", "type", 1, "text", "Ошибка", "extra_id", 5);
		assertEquals(1, count("MESSAGES", "extra_id=5"));
	}

	/** Lets the AsyncTasks started so far finish. */
	private static void drain() throws Exception {
		final AtomicBoolean done = new AtomicBoolean();
		// SERIAL_EXECUTOR runs tasks one at a time in submit order, so this marker runs only after
		// every task queued before it; idle() then delivers their main-thread results.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		waitFor(done::get);
		idle();
	}

	/** Sets the last categories, news and daily runs that long ago (0: now). */
	private void stamp(long categories, long news, long daily) {
		// A zero argument stamps that task as run now, which makes it not due.
		long now = System.currentTimeMillis();
		set("TS_CATEGORIES", now - categories, "TS_NEWS", now - news, "TS_DAILY", now - daily);
	}
}

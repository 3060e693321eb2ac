/*
 * Tests the settings screen by setting list values, tapping entries as a user would, and answering
 * the dialogs that follow. A fresh PreferencesActivity is built before every test. Results are
 * read from scheduled alarms, toasts, started services, the database, shared preferences and files
 * on external storage. Every helper acts on the one activity in mActivity and calls idle(), so
 * posted work has run before the next assertion.
 */
package ua.cv.westward.dvoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ua.cv.westward.dvoffline.articles.ArticlesActivity;
import ua.cv.westward.dvoffline.db.DBAdapter;

public class PreferencesActivityTest extends ShellTestCase {
	/**
	 * Rebuilt by open() before each test, so no test sees another's screen state.
	 */
	private PreferencesActivity mActivity;

	@Before
	public void open() {
		mActivity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
	}

	@Test
	public void reloadIntervalsSetAndCancelTheirAlarms() {
		choose("AUTO_RELOAD", "3600000");
		ScheduledAlarm articles = alarm("ARTICLES");
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, articles.type);
		// The first articles alarm is due about three minutes from now (170 to 180 s), not a full
		// interval away; only later repeats use the chosen 3600000 ms.
		long due = articles.triggerAtTime - SystemClock.elapsedRealtime();
		assertTrue(due > 170000 && due <= 180000);
		assertEquals(3600000, articles.interval);
		assertToast(R.string.msg_auto_reload_articles_on);

		choose("RELOAD_PM", "1800000");
		assertEquals(1800000, alarm("MAIL").interval);
		assertToast(R.string.msg_auto_reload_on);
		// Turning mail off removes only its alarm; the articles alarm keeps its one-hour interval.
		choose("RELOAD_PM", "0");
		assertNull(alarm("MAIL"));
		assertToast(R.string.msg_auto_reloads_off);
		assertEquals(3600000, alarm("ARTICLES").interval);
		choose("AUTO_RELOAD", "0");
		assertNull(alarm("ARTICLES"));
		assertToast(R.string.msg_auto_reload_articles_off);
	}

	@Test
	public void reloadCategoriesFetchesThem() throws Exception {
		startSite("shell.xml");
		click("RELOAD_CATEGORIES");
		assertToast(R.string.msg_service_update_categories);
		runServices();
		// The site fixture gives two categories in section 1 and one in section 5.
		assertEquals(2, count("CATEGORIES_2", "sectid=1"));
		assertEquals(1, count("CATEGORIES_2", "sectid=5"));
	}

	@Test
	public void deleteArticlesErasesThem() throws Exception {
		article(1, 0);
		article(2, 2);
		// Deletion first asks for confirmation; afterwards both articles are gone, the one with
		// options 0 and the one with options 2.
		click("DELETE_ARTICLES");
		confirm(R.string.msg_service_delete_articles_confirm);
		assertToast(R.string.msg_service_delete_articles_start);
		runServices();
		assertEquals(0, count("ARTICLES", null));
	}

	@Test
	public void exportThenImportRestoresSettingsAndTables() {
		set("KEEP_NEWS", "3", "LOAD_NEWS", false, "TS_NEWS", 42L);
		row("MESSAGES", "type", 2, "date", 1000, "text", "Новость");
		click("EXPORT_DATA");
		AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
		// The result dialog names the folder under external storage, which the file checks below
		// confirm.
		assertEquals(text(R.string.msg_export_done) + "/Download/DVOffline", message(done));
		done.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		File folder = new File(Environment.getExternalStorageDirectory(), "Download/DVOffline");
		assertTrue(new File(folder, "preferences.xml").isFile());
		assertTrue(new File(folder, "database.xml").isFile());

		set("KEEP_NEWS", "7", "LOAD_NEWS", true, "TS_NEWS", 0L);
		row("MESSAGES", "type", 1, "text", "Ошибка");
		DBAdapter.getInstance(app()).delete("SECTIONS", "section=?", new String[] { "blog" });
		click("IMPORT_DATA");
		confirm(R.string.msg_import_confirm);
		assertEquals(text(R.string.msg_import_done), message(ShadowDialog.getLatestDialog()));
		assertEquals("3", prefs().getString("KEEP_NEWS", null));
		assertFalse(prefs().getBoolean("LOAD_NEWS", true));
		assertEquals(42L, prefs().getLong("TS_NEWS", 0));
		assertEquals(1, count("MESSAGES", "type=2 AND date=1000 AND text='Новость'"));
		assertEquals(1, count("MESSAGES", null));
		assertEquals(6, count("SECTIONS", null));
	}

	@Test
	public void damagedImportShowsItsErrorAfterABackClosedResultAndEndsItsTransaction() throws Exception {
		click("EXPORT_DATA");
		// The export result is closed with back instead of its button; the later import error must
		// still show in its own dialog.
		ShadowDialog.getLatestDialog().onBackPressed();
		File folder = new File(Environment.getExternalStorageDirectory(), "Download/DVOffline");
		// Replacing database.xml with an empty <tables/> document makes the import fail.
		Files.write(new File(folder, "database.xml").toPath(), "<tables/>".getBytes());
		click("IMPORT_DATA");
		confirm(R.string.msg_import_confirm);
		assertTrue(message(ShadowDialog.getLatestDialog()).startsWith(text(R.string.msg_import_error)));
		// Even on failure the import must not leave a database transaction open.
		assertFalse(DBAdapter.getInstance(app()).getDatabase().inTransaction());
	}

	@Test
	public void nightStartPickerStoresTheTime() {
		// With no time stored the summary is --; after the picker both the stored value and the
		// summary read 23:05, zero-padded.
		assertEquals("--", mActivity.findPreference("NIGHT_START").getSummary());
		click("NIGHT_START");
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(23, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("23:05", prefs().getString("NIGHT_START", null));
		assertEquals("23:05", mActivity.findPreference("NIGHT_START").getSummary());
	}

	@Test
	public void volumeNavigationTurnsTheArticles() throws Exception {
		article(1, 0);
		article(2, 0);
		// Volume navigation is off at first, so volume down leaves page 0; tapping VOLUME_NAV
		// turns it on and volume down then reaches page 1.
		assertEquals(0, turn());
		click("VOLUME_NAV");
		assertEquals(1, turn());
	}

	/** Opens the first article of Android, presses volume down, then up; returns the page after down. */
	private int turn() throws Exception {
		Intent intent = new Intent().putExtra("Section", DBAdapter.getInstance(app()).getSectionsList(0).get(0))
				.putExtra("Index", 0);
		ArticlesActivity articles = Robolectric.buildActivity(ArticlesActivity.class, intent).setup().get();
		final ViewPager pager = (ViewPager) articles.findViewById(R.id.pager);
		// Both articles must be in the adapter before keys are sent, or volume down would have no
		// page to move to.
		waitFor(() -> pager.getAdapter().getCount() == 2);
		articles.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		int page = pager.getCurrentItem();
		articles.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// Volume up must return to page 0 in both modes.
		assertEquals(0, pager.getCurrentItem());
		return page;
	}

	private void choose(String key, String value) {
		((ListPreference) mActivity.findPreference(key)).setValue(value);
		idle();
	}

	/** Taps the preference in the list, as the user does. */
	private void click(String key) {
		ListView list = mActivity.getListView();
		ListAdapter adapter = list.getAdapter();
		// Items are compared with the preference by identity; a key absent from the list clicks
		// nothing, and the test then fails on its later checks.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == mActivity.findPreference(key))
				list.performItemClick(null, i, i);
		}
		idle();
	}

	private void confirm(int message) {
		// The message is checked before OK is pressed, so an unexpected dialog fails instead of
		// being confirmed.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(text(message), message(dialog));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static String message(Dialog dialog) {
		// Casts to AlertDialog, so a dialog of another type fails with a ClassCastException.
		return shadowOf((AlertDialog) dialog).getMessage().toString();
	}

	private void assertToast(int resId) {
		assertEquals(text(resId), ShadowToast.getTextOfLatestToast());
	}
}

/*
 * Tests for the downloads screen. Most tests seed rows straight into the DOWNLOADS table with
 * insert() and write real files with file(), then build the activity and inspect its list. rows()
 * flattens each visible row to "name message size", and checked() reads each row's check state for
 * the action-mode test. The last test instead runs DownloadFileTask against the served site, so
 * its rows come from real task runs, with one succeeding and one failing.
 */
package ua.cv.westward.dvoffline.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ua.cv.westward.dvoffline.AppTestCase;
import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.service.DownloadFileTask;
import ua.cv.westward.dvoffline.utils.FileUtils;

public class DownloadsActivityTest extends AppTestCase {

	/**
	 * A fixed instant keeps the rendered date the same on every run; adding 1000 and 2000 ms
	 * orders the seeded rows.
	 */
	private static final long NOON = 1716984000000L; // 2024-05-29 12:00 UTC

	private DownloadsActivity activity;
	/**
	 * The download directory is shared by file() and insert(), so a seeded row's path points at
	 * the file that file() wrote.
	 */
	private final File dir = FileUtils.getDownloadPath();

	@Test
	public void rowsNewestFirstOpenTheirFiles() throws Exception {
		// file() writes three bytes, which is why the finished row is expected to show "3 B".
		File apk = file("race.apk");
		insert("now.mp3", "STARTED", NOON + 2000, "2 Мб");
		insert("bad.zip", "ERROR", NOON + 1000, "(404) Not Found");
		insert(apk.getName(), "FINISHED", NOON, null);
		activity = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
		waitFor(() -> list().getChildCount() == 3);

		// Expected rows: the started row shows its message in the size slot, the error row shows
		// no text after its status, and the finished row shows its date and the real file length.
		assertEquals(Arrays.asList("now.mp3 Загружается 2 Мб", "bad.zip Ошибка ", "race.apk Загружен 5/29/24 3 B"),
				rows());
		// Clicking the finished row fires ACTION_VIEW with the package-archive type that matches
		// the .apk name.
		list().performItemClick(list().getChildAt(2), 2, 0);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("application/vnd.android.package-archive", open.getType());
		// bad.zip was never written to disk, so clicking its row gives a toast instead of an
		// intent.
		list().performItemClick(list().getChildAt(1), 1, 0);
		assertEquals("Файл не найден", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void actionModeChecksAllAndDeletes() throws Exception {
		File apk = file("race.apk");
		insert(apk.getName(), "FINISHED", 2000, null);
		insert("bad.zip", "ERROR", 1000, null);
		activity = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
		waitFor(() -> list().getChildCount() == 2);
		ListView list = list();
		// Calling the long-click listener directly starts action mode and checks the pressed row.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		idle();
		assertEquals(Arrays.asList(true, false), checked());
		// In action mode a click toggles the row's check instead of opening the file; the null
		// next activity below proves that no intent was fired.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(Arrays.asList(false, false), checked());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The activity keeps its action mode in the private mActionMode field; reflection is the
		// test's only handle to that mode's menu.
		Field field = DownloadsActivity.class.getDeclaredField("mActionMode");
		field.setAccessible(true);
		ActionMode mode = (ActionMode) field.get(activity);

		mode.getMenu().performIdentifierAction(R.id.menu_action_select_all, 0);
		idle();
		assertEquals(Arrays.asList(true, true), checked());
		// Delete removes the checked files and their DOWNLOADS rows; the empty view then shows,
		// and the table is left with 0 rows.
		mode.getMenu().performIdentifierAction(R.id.menu_action_delete, 0);
		waitFor(() -> activity.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
		assertFalse(apk.exists());
		assertEquals(0, DBAdapter.getInstance(activity).rawQuery("SELECT * FROM DOWNLOADS", null).getCount());
	}

	@Test
	public void listFollowsFinishedAndFailedDownloads() throws Exception {
		startSite("sections.xml");
		activity = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
		// race.apk is served, so this download finishes; none.zip is not served, so that download
		// fails with a 404.
		download("http://api.dimonvideo.ru/files/race.apk");
		waitFor(() -> list().getChildCount() == 1);
		download("http://api.dimonvideo.ru/files/none.zip");
		waitFor(() -> list().getChildCount() == 2);

		// The later, failed download is listed first.
		assertEquals("none.zip Ошибка ", rows().get(0));
		assertTrue(rows().get(1).startsWith("race.apk Загружен "));
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The failure also posts notification id 5, whose text is the HTTP status line.
		assertEquals("(404) Not Found", shadowOf(shadowOf(nm).getNotification(5)).getContentText().toString());

		// an article whose file has no address fails before its row is made
		assertFalse(new DownloadFileTask(app()).execute(new Bundle()));
	}

	/**
	 * Builds the same Bundle keys that the task reads (FileUrl, FileSize); the list picks up the
	 * result through the waitFor calls in the test.
	 */
	private void download(String url) {
		Bundle args = new Bundle();
		args.putString("FileUrl", url);
		args.putString("FileSize", "1 Кб");
		new DownloadFileTask(RuntimeEnvironment.getApplication()).execute(args);
	}

	/**
	 * Creates the download directory if needed and writes a three-byte file, replacing any earlier
	 * file with the same name.
	 */
	private File file(String name) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write("apk".getBytes());
		}
		return f;
	}

	/**
	 * The stored path is the full path under the download directory; message may be null, as the
	 * finished rows show.
	 */
	private void insert(String name, String status, long date, String message) {
		ContentValues cv = new ContentValues();
		cv.put("path", new File(dir, name).getPath());
		cv.put("status", status);
		cv.put("date", date);
		cv.put("message", message);
		DBAdapter.getInstance(RuntimeEnvironment.getApplication()).insert("DOWNLOADS", cv);
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.listview);
	}

	/**
	 * Only laid-out children are read, so rows that have not been laid out would be missing from
	 * the result.
	 */
	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list().getChildCount(); i++) {
			View row = list().getChildAt(i);
			rows.add(text(row, R.id.file_name) + " " + text(row, R.id.file_message) + " " + text(row, R.id.file_size));
		}
		return rows;
	}

	/**
	 * Each row view is cast to Checkable, so the row layout's root must implement it or a
	 * ClassCastException follows.
	 */
	private List<Boolean> checked() {
		List<Boolean> checked = new ArrayList<>();
		for (int i = 0; i < list().getChildCount(); i++)
			checked.add(((Checkable) list().getChildAt(i)).isChecked());
		return checked;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}

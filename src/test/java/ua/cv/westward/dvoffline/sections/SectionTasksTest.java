/*
 * Service-level tests for section tasks. The tasks covered are updating categories, erasing, age
 * limits, cleanup of rows and cache folders, comment reloads and logging of bad feeds. Each
 * command goes through Commands.startService and runs to completion via runServices. Results are
 * read straight from the database tables, the cache directory and the fake site's request log. An
 * observer added in setUp records every ActionInformer notification, so tests can assert the exact
 * event sequence.
 */
package ua.cv.westward.dvoffline.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ua.cv.westward.dvoffline.sections.SectionsActivityTest.loadSection;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ua.cv.westward.dvoffline.AppTestCase;
import ua.cv.westward.dvoffline.Preferences;
import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.informer.ActionInformer;
import ua.cv.westward.dvoffline.service.ServiceCommand;
import ua.cv.westward.dvoffline.types.Category;
import ua.cv.westward.dvoffline.utils.Commands;
import ua.cv.westward.dvoffline.utils.FileUtils;

public class SectionTasksTest extends AppTestCase {

	private Application app;
	private DBAdapter dba;
	private File cache;
	/**
	 * One entry per ActionInformer notification, as "<event> <extra message>". A null extra
	 * appears as "null".
	 */
	private final List<String> events = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		dba = DBAdapter.getInstance(app);
		cache = new File(FileUtils.getCacheDir(app, "cache", false));
		// The informer comes from getInstance, and the observer is attached to that instance. The
		// cast relies on notifications coming from an ActionInformer.
		ActionInformer.getInstance(app).addObserver((o, data) -> events.add(data + " " + ((ActionInformer) o).getExtraMessage()));
	}

	@Test
	public void updateCategoriesSyncsEverySection() throws Exception {
		startSite("sections.xml");
		// Puts in a stale category beforehand, which must be replaced by the site's list instead
		// of kept.
		dba.insertCategories(1, new ArrayList<>(Arrays.asList(new Category(1, 99, "Старая"))));
		run(ServiceCommand.UPDATE_CATEGORIES);

		assertEquals(Arrays.asList("START Обновление категорий…", "STOP null"), events);
		List<String> rows = new ArrayList<>();
		for (Category c : dba.getCategoriesList(1))
			rows.add(c.getCategory() + " " + c.getTitle() + " " + c.getNumber());
		assertEquals(Arrays.asList("1 Игры 0", "2 Программы 1"), rows);
	}

	@Test
	public void eraseDeletesArticlesCommentsAndFolders() throws Exception {
		startSite("sections.xml");
		loadSection("android");
		assertTrue(new File(cache, "1-1001/story.htm").isFile());
		// Drops events from the section load so only the erase task's events are compared.
		events.clear();
		run(ServiceCommand.ERASE_ARTICLES);

		// Erasing ends with STOP carrying a message, then UPDATE_ARTICLES. It also empties both
		// tables and removes the article's cache folder.
		assertEquals(Arrays.asList("START null", "STOP Статьи удалены", "UPDATE_ARTICLES null"), events);
		assertEquals(0, count("ARTICLES"));
		assertEquals(0, count("COMMENTS"));
		assertFalse(new File(cache, "1-1001").exists());
	}

	@Test
	public void feedSkipsArticlesPastAgeLimit() throws Exception {
		startSite("sections.xml");
		// Preferences hold numbers as strings, and the editor needs commit before the task reads
		// them.
		prefs().putString("ARTICLES_DAYS", "1").commit();
		loadSection("android");

		assertEquals(Arrays.asList(1001, 1002), siteIds());
		// The article past the one-day limit is skipped, and its story is not even requested.
		assertFalse(site.requests().contains("GET http://api.dimonvideo.ru/smart/files.php?razdel=android&f=1&op=27&d=1003"));
	}

	@Test
	public void cleanupByAgeFavouritesLimitAndOrphans() throws Exception {
		startSite("sections.xml");
		run(ServiceCommand.REFRESH_SECTIONS);
		assertTrue(new File(cache, "5-2001/story.htm").isFile());
		// Stars 1001 and 1002 with options 2. It also deletes 2001's row so its cache folder is
		// left without an article.
		dba.getDatabase().execSQL("UPDATE ARTICLES SET options=2 WHERE siteid IN (1001,1002)");
		dba.getDatabase().execSQL("DELETE FROM ARTICLES WHERE siteid=2001");
		prefs().putString("ARTICLES_DAYS", "1").putString("FAVORITES_COUNT", "1").commit();
		run(ServiceCommand.CLEANUP_ARTICLES);

		// With one day and one favourite allowed, only 1001 survives: 1002 goes past the
		// favourites limit, 1003 by age, and 2001's folder as an orphan.
		assertEquals(Arrays.asList(1001), siteIds());
		assertTrue(new File(cache, "1-1001/story.htm").isFile());
		for (String name : new String[] {"1-1002", "1-1003", "5-2001"})
			assertFalse(name, new File(cache, name).exists());
	}

	@Test
	public void commentsReloadWhenCountChanges() throws Exception {
		startSite("sections.xml");
		loadSection("android");
		assertEquals(2, count("COMMENTS"));
		// Zeroing the stored count and timestamp makes the next load see a changed count.
		dba.getDatabase().execSQL("UPDATE ARTICLES SET comments=0, comments_ts=0 WHERE siteid=1001");
		loadSection("android");

		assertTrue(site.requests().contains(
				"GET http://api.dimonvideo.ru/smart/commapi2.php?razdel=android&lid=1001&from=0"));
		// The reload fetches from offset 0 and replaces the comments, so the count stays 2 instead
		// of growing to 4.
		assertEquals(2, count("COMMENTS"));
		Cursor c = dba.rawQuery("SELECT comments, comments_ts FROM ARTICLES WHERE siteid=1001", null);
		c.moveToFirst();
		assertEquals(2, c.getInt(0));
		assertTrue(c.getLong(1) > 0);
		c.close();
		int requests = site.requests().size();
		loadSection("android");
		// With the count unchanged, the third load makes only one request, so comments are not
		// fetched again.
		assertEquals(requests + 1, site.requests().size());
	}

	@Test
	public void articleWithoutStoryOrBadDateIsLoggedError() throws Exception {
		startSite("sections-errors.xml");
		loadSection("android");
		loadSection("books");

		assertEquals(0, count("ARTICLES"));
		Cursor c = dba.getMessagesCursor(1, 0);
		List<String> log = new ArrayList<>();
		while (c.moveToNext())
			log.add(c.getString(4).split("\n")[0]);
		c.close();
		assertEquals(2, log.size());
		assertTrue(log.contains("[RefreshSectionTask] NullPointerException"));
		assertTrue(log.contains("[RefreshSectionTask] InvalidFeedException"));
	}

	private void run(ServiceCommand command) throws Exception {
		Commands.startService(app, command, null);
		runServices();
	}

	private SharedPreferences.Editor prefs() {
		return Preferences.getInstance(app).getSharedPreferences().edit();
	}

	private int count(String table) {
		// The table name is concatenated into the SQL, so callers pass only the fixed table names
		// used here.
		Cursor c = dba.rawQuery("SELECT COUNT(*) FROM " + table, null);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	private List<Integer> siteIds() {
		List<Integer> ids = new ArrayList<>();
		Cursor c = dba.rawQuery("SELECT siteid FROM ARTICLES ORDER BY siteid", null);
		while (c.moveToNext())
			ids.add(c.getInt(0));
		c.close();
		return ids;
	}
}

/*
 * Robolectric tests for the sections screen, a pager with one headline list fragment per section.
 * The tests cover refresh, cancel, offline, starring, filters, read marking, action mode, section
 * and category selection, and widget launch. Refreshes go through WorkerService and report through
 * SectionUpdateInformer. Its observers run checks or act mid-refresh: 'S' starts, 'P' reports
 * progress and 'F' finishes. Each page's holder swaps its first child between a ProgressView and
 * the pull-to-refresh list. Article state is read from the options column. Here a star click gives
 * 2, marking a starred row read gives 3, and unstarring a read row leaves 1.
 */
package ua.cv.westward.dvoffline.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import ua.cv.westward.dvoffline.AppTestCase;
import ua.cv.westward.dvoffline.MainActivity;
import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.articles.ArticlesActivity;
import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.informer.SectionUpdateInformer;
import ua.cv.westward.dvoffline.service.ServiceCommand;
import ua.cv.westward.dvoffline.service.WorkerService;
import ua.cv.westward.dvoffline.types.Section;
import ua.cv.westward.dvoffline.ui.ProgressView;
import ua.cv.westward.dvoffline.utils.Commands;
import ua.cv.westward.dvoffline.utils.FileUtils;

public class SectionsActivityTest extends AppTestCase {

	private SectionsActivity activity;
	/**
	 * Set in cancelStopsRefresh so the informer's observer can destroy the running service.
	 */
	private ServiceController<WorkerService> service;

	@Test
	public void refreshSectionShowsProgressThenHeadlines() throws Exception {
		startSite("sections.xml");
		List<String> shown = new ArrayList<>();
		SectionUpdateInformer.getInstance(RuntimeEnvironment.getApplication()).addObserver((o, data) -> {
			// Progress events are skipped. Each other event records the spinner visibility (0
			// visible, 8 gone) and whether the progress view fills the holder.
			char event = ((Bundle) data).getChar("Event");
			if (event != 'P')
				shown.add(event + " " + spinner().getVisibility() + " " + (holder().getChildAt(0) instanceof ProgressView));
		});
		activity = Robolectric.buildActivity(SectionsActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.menu_refresh_section);
		runServices();

		// At start the spinner and progress view are shown. At finish both give way to the list.
		assertEquals(Arrays.asList("S 0 true", "F 8 false"), shown);
		waitFor(() -> titles().size() == 3);
		assertEquals(Arrays.asList("Гонки", "Файловый менеджер", "Старая игра"), titles());
		assertTrue(new File(FileUtils.getCacheDir(activity, "cache", false), "1-1001/story.htm").isFile());

		ListView list = list();
		assertEquals(activity.getResources().getColor(R.color.unread_title_color),
				((TextView) list.getChildAt(1).findViewById(R.id.title)).getCurrentTextColor());
		// Clicking list position 2 starts the article viewer with Index 1.
		list.performItemClick(list.getChildAt(2), 2, 0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ArticlesActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(1, started.getIntExtra("Index", -1));
	}

	@Test
	public void cancelStopsRefresh() throws Exception {
		startSite("sections.xml");
		Application app = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = DBAdapter.getInstance(app).getDatabase();
		List<String> progress = new ArrayList<>();
		SectionUpdateInformer.getInstance(app).addObserver((o, data) -> {
			Bundle args = (Bundle) data;
			if (args.getChar("Event") == 'S') {
				// Runs inside the start event: cancel must ask to stop WorkerService. Destroying
				// the service and ending the test's transaction then lets the blocked worker
				// resume and see the cancel.
				holder().getChildAt(0).findViewById(R.id.btn_cancel).performClick();
				assertEquals(WorkerService.class.getName(),
						shadowOf(app).getNextStoppedService().getComponent().getClassName());
				service.destroy();
				db.endTransaction();
			} else if (args.getChar("Event") == 'P') {
				progress.add(args.getString("Title"));
			}
		});
		activity = Robolectric.buildActivity(SectionsActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.menu_refresh_section);
		// The service is built by hand from the started intent, so the test controls when its
		// command runs.
		service = Robolectric.buildService(WorkerService.class, shadowOf(app).getNextStartedService()).create();
		// the service waits for the database until the cancel is handled
		db.beginTransaction();
		service.startCommand(0, 1);
		// Request id 1 came from startCommand above, so a stopSelf with that id means the command
		// ended.
		waitFor(() -> shadowOf(service.get()).getStopSelfId() == 1);
		idle();

		// The only progress reported is the cancelling message, and just the first request was
		// made.
		assertEquals(Arrays.asList("Отмена…"), progress);
		assertTrue(holder().getChildAt(0) instanceof PullToRefreshListView);
		assertEquals(0, DBAdapter.getInstance(app).getArticlesCursor(1).getCount());
		assertEquals(1, site.requests().size());
	}

	@Test
	public void refreshAllThenPullRefreshesOne() throws Exception {
		startSite("sections.xml");
		activity = Robolectric.buildActivity(SectionsActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.menu_refresh_sections);
		runServices();

		waitFor(() -> titles().size() == 3);
		assertEquals(1, DBAdapter.getInstance(activity).getArticlesCursor(5).getCount());
		for (String name : new String[] {"android", "books", "blog", "music", "muzon", "uploader"})
			assertTrue(name, site.requests().contains(
					"GET http://api.dimonvideo.ru/smart/files.php?razdel=" + name + "&f=1&op=25&d=72&dd=25"));
		// A pull refresh on the current page starts the service with command char 'S'.
		page().onRefresh(null);
		assertEquals('S', shadowOf(activity.getApplication()).getNextStartedService()
				.getCharExtra("dvoffline.service.cmd", '?'));
	}

	@Test
	public void refreshOfflineOnlyToasts() throws Exception {
		activity = Robolectric.buildActivity(SectionsActivity.class).setup().get();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means there is no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(activity).clickMenuItem(R.id.menu_refresh_section);
		assertEquals("Нет подключения к сети", ShadowToast.getTextOfLatestToast());
		shadowOf(activity).clickMenuItem(R.id.menu_refresh_sections);
		// Refresh-all starts no service while offline.
		assertNull(shadowOf(activity.getApplication()).getNextStartedService());
		pull(page().getView());
		// A pull while offline must still end the refreshing state.
		waitFor(() -> !((PullToRefreshListView) holder().getChildAt(0)).isRefreshing());
	}

	@Test
	public void starClickStarsArticle() throws Exception {
		startSite("sections.xml");
		loadSection("android");
		activity = Robolectric.buildActivity(SectionsActivity.class).setup().get();
		waitFor(() -> titles().size() == 3);
		list().getChildAt(1).findViewById(R.id.star).performClick();
		// The star click writes options 2 for 1001 and swaps the row's star drawable to the on
		// icon.
		waitFor(() -> options(1001) == 2);
		waitFor(() -> shadowOf(((ImageView) list().getChildAt(1).findViewById(R.id.star)).getDrawable())
				.getCreatedFromResId() == R.drawable.ic_star_on);
	}

	@Test
	public void filtersAndMarkAll() throws Exception {
		startSite("sections.xml");
		loadSection("android");
		DBAdapter.getInstance(RuntimeEnvironment.getApplication()).getDatabase()
				.execSQL("UPDATE ARTICLES SET options=2 WHERE siteid=1002");
		activity = Robolectric.buildActivity(SectionsActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.menu_show_starred_only);
		waitFor(() -> titles().equals(Arrays.asList("Файловый менеджер")));
		shadowOf(activity).clickMenuItem(R.id.menu_mark_all);
		// Mark-all affects only the shown rows: 1002 goes from 2 to 3 and 1001 stays 0.
		waitFor(() -> options(1002) == 3);
		assertEquals(0, options(1001));
		shadowOf(activity).clickMenuItem(R.id.menu_show_unread_only);
		// Now that 1002 is read, the unread filter shows only 1001 and 1003.
		waitFor(() -> titles().equals(Arrays.asList("Гонки", "Старая игра")));
	}

	@Test
	public void actionModeMarksAndUnstarsShownRows() throws Exception {
		startSite("sections.xml");
		loadSection("android");
		DBAdapter.getInstance(RuntimeEnvironment.getApplication()).getDatabase()
				.execSQL("UPDATE ARTICLES SET options=2 WHERE siteid<>1003");
		activity = Robolectric.buildActivity(SectionsActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.menu_show_starred_only);
		waitFor(() -> titles().size() == 2);
		ListView list = list();
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
		// The action mode is kept in a private field, so reflection is the only way to reach its
		// menu.
		Field field = HeadlinesListFragment.class.getDeclaredField("mActionMode");
		field.setAccessible(true);
		Menu menu = ((ActionMode) field.get(page())).getMenu();

		menu.performIdentifierAction(R.id.menu_action_mark_all, 0);
		waitFor(() -> options(1001) == 3 && options(1002) == 3);
		assertEquals(0, options(1003));
		// A second mark-all on rows that are all read turns them back to unread (3 → 2).
		menu.performIdentifierAction(R.id.menu_action_mark_all, 0);
		waitFor(() -> options(1001) == 2 && options(1002) == 2);
		int unread = activity.getResources().getColor(R.color.unread_title_color);
		waitFor(() -> ((TextView) list.getChildAt(1).findViewById(R.id.title)).getCurrentTextColor() == unread);
		list.performItemClick(list.getChildAt(1), 1, 0);
		waitFor(() -> options(1001) == 3);
		// Unstarring the shown rows empties the starred view, and 1001 keeps only its read state
		// (3 → 1).
		menu.performIdentifierAction(R.id.menu_action_star_all, 0);
		waitFor(() -> titles().isEmpty());
		assertEquals(1, options(1001));
	}

	@Test
	public void selectSectionsDropsPage() throws Exception {
		activity = Robolectric.buildActivity(SectionsActivity.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// All six sections are shown at first.
		assertEquals(6, pager.getAdapter().getCount());
		shadowOf(activity).clickMenuItem(R.id.menu_select_sections);
		idle();
		View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SelectSections")).getView();
		ListView list = (ListView) dialog.findViewById(R.id.listview);
		// Unchecking row 1 and confirming drops that page, and page 1 becomes the next section.
		list.performItemClick(list.getChildAt(1), 1, 0);
		dialog.findViewById(R.id.ok_btn).performClick();
		idle();

		assertEquals(5, pager.getAdapter().getCount());
		assertEquals("Блоги", pager.getAdapter().getPageTitle(1));
		assertEquals(5, DBAdapter.getInstance(activity).getSectionsList(1).size());
	}

	@Test
	public void hiddenCategoryLeavesFeedAndList() throws Exception {
		startSite("sections.xml");
		// Categories have to be loaded first, or the selection dialog has no rows.
		Commands.startService(RuntimeEnvironment.getApplication(), ServiceCommand.UPDATE_CATEGORIES, null);
		runServices();
		activity = Robolectric.buildActivity(SectionsActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.menu_select_categories);
		idle();
		View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SelectCategories")).getView();
		ListView list = (ListView) dialog.findViewById(R.id.listview);
		assertEquals("Игры", ((TextView) list.getChildAt(0)).getText().toString());
		dialog.findViewById(R.id.select_btn).performClick();
		idle();
		// The select button ticks every row, and clicking row 0 then unticks it alone.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(((Checkable) list.getChildAt(1)).isChecked());
		assertFalse(((Checkable) list.getChildAt(0)).isChecked());
		dialog.findViewById(R.id.ok_btn).performClick();
		idle();
		shadowOf(activity).clickMenuItem(R.id.menu_refresh_section);
		runServices();

		waitFor(() -> titles().equals(Arrays.asList("Гонки", "Старая игра")));
		assertTrue(site.requests().contains(
				"GET http://api.dimonvideo.ru/smart/files.php?razdel=android&f=1&op=25&d=72&dd=25&h=2"));
	}

	@Test
	public void backFromWidgetOpensMain() {
		// When launched by the widget, Back opens the main screen instead of just closing.
		activity = Robolectric.buildActivity(SectionsActivity.class,
				new Intent().putExtra("LAUNCHED_BY_WIDGET", true)).setup().get();
		activity.onBackPressed();
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	/** Refreshes one section through the service, as its menu does. */
	public static void loadSection(String name) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (Section section : DBAdapter.getInstance(app).getSectionsList(0)) {
			if (section.getName().equals(name)) {
				Bundle args = new Bundle();
				args.putParcelable("Section", section);
				Commands.startService(app, ServiceCommand.REFRESH_SECTION, args);
			}
		}
		runServices();
	}

	/**
	 * Expects a row for the site id. If there is none, moveToFirst fails and getInt throws.
	 */
	public static int options(int siteid) {
		Cursor c = DBAdapter.getInstance(RuntimeEnvironment.getApplication())
				.rawQuery("SELECT options FROM ARTICLES WHERE siteid=" + siteid, null);
		c.moveToFirst();
		int options = c.getInt(0);
		c.close();
		return options;
	}

	private View spinner() {
		// Looks up the framework's progress_circular view by name in the decor view.
		return activity.getWindow().getDecorView()
				.findViewById(activity.getResources().getIdentifier("progress_circular", "id", "android"));
	}

	private HeadlinesListFragment page() {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// The pager adapter's primary item is the page now shown.
		return (HeadlinesListFragment) ((SectionsPagerAdapter) pager.getAdapter()).getPrimaryItem();
	}

	private ViewGroup holder() {
		// The holder's first child is either the ProgressView or the pull-to-refresh list.
		return (ViewGroup) page().getView().findViewById(R.id.holder);
	}

	private ListView list() {
		return ((PullToRefreshListView) holder().findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		ListView list = list();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Only HeadlineView rows are counted, so other children of the list are skipped.
			if (row instanceof HeadlineView)
				titles.add(((TextView) row.findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}
}

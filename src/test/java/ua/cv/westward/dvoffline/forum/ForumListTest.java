/*
 * Robolectric tests of the forum list screen, built on ForumTestCase. open() serves forum.xml,
 * builds the activity, presses refresh and runs the started service, so categories are in the
 * database before any assertion. Each pager page is a ListFragment found through the adapter's
 * current fragment. Opening a category or forum replaces that page's list in place, and back
 * presses pop back out. titles() waits for and reads the shown adapter, lastVisit() reads the
 * forums table, and count() reads the fake site's request log.
 */
package ua.cv.westward.dvoffline.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.forum.pager.ForumPagerAdapter;
import ua.cv.westward.dvoffline.forum.topics.TopicsListFragment;
import ua.cv.westward.dvoffline.ui.CustomViewPager;

public class ForumListTest extends ForumTestCase {
	/**
	 * ARGB text colours that a topic title is expected to have after and before it is read.
	 */
	private static final int READ = 0xFF8A8A8A, UNREAD = 0xFFFFFFFF;

	private ActivityController<ForumListActivity> controller;
	private ForumListActivity activity;
	private CustomViewPager pager;

	private void open() throws Exception {
		startSite("forum.xml");
		controller = Robolectric.buildActivity(ForumListActivity.class).setup();
		activity = controller.get();
		pager = (CustomViewPager) activity.findViewById(R.id.pager);
		// Refresh starts a service; runServices() runs it, so the forum list is loaded when open()
		// returns.
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		runServices();
	}

	@Test
	public void categoriesOpenSubForumsThenTopicsAndBackPops() throws Exception {
		open();
		assertEquals("Форум", activity.getSupportActionBar().getTitle());
		ForumPagerAdapter adapter = (ForumPagerAdapter) pager.getAdapter();
		List<CharSequence> pages = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			pages.add(adapter.getPageTitle(i));
		// The pager offers six pages in this fixed order.
		assertEquals("[Форумы, Последние, Закладки, Ответы, Непрочитанные, Без ответов]", pages.toString());
		assertEquals("[Общие, Android]", titles().toString());

		click(page().getListView(), "Общие");
		assertEquals("Общие", activity.getSupportActionBar().getTitle());
		assertEquals("Общение", activity.getSupportActionBar().getSubtitle());
		assertEquals("[Флейм, Новости]", titles().toString());
		// Opening a category stores its last_visit in the forums table asynchronously, so the test
		// waits for a positive value.
		waitFor(() -> lastVisit("Общие") > 0);
		// Keeps this row view so it can later be passed back as a recycled convertView.
		View flame = row(page().getListView(), "Флейм");

		click(page().getListView(), "Флейм");
		assertTrue(page() instanceof TopicsListFragment);
		// A forum's topic list loads 20 topics at a time.
		assertEquals(20, titles().size());

		activity.onBackPressed();
		assertEquals("[Флейм, Новости]", titles().toString());
		activity.onBackPressed();
		assertEquals("[Общие, Android]", titles().toString());
		assertEquals("Форум", activity.getSupportActionBar().getTitle());

		// a row reused for a forum without posts shows none of the last one's
		click(page().getListView(), "Android");
		// Passing the old "Флейм" row as convertView checks that a forum without a last post
		// clears the nick, date and topic fields it inherits from the recycled row.
		View reused = page().getListAdapter().getView(0, flame, page().getListView());
		assertEquals("Программы", text(reused, R.id.title));
		assertEquals("", text(reused, R.id.last_nick) + text(reused, R.id.last_date) + text(reused, R.id.last_topic));
		activity.onBackPressed();
		// The first back leaves the Android sub-forums; the second, at the top level, finishes the
		// activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aBrokenForumListLeavesTheDatabaseFree() throws Exception {
		open();
		// The next reply is a forums document with no forum entries, and a refresh is made with
		// it.
		serve(query -> "<?xml version=\"1.0\" encoding=\"windows-1251\"?><forums><news/></forums>");
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		runServices();

		System.setProperty("http.proxyPort", String.valueOf(site.getPort()));
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		runServices();
		// After both refreshes the two original categories are still listed, so the empty reply
		// did not wipe them.
		assertEquals("[Общие, Android]", titles().toString());
	}

	@Test
	public void hiddenCategoriesAndLastVisitsOutliveARefresh() throws Exception {
		open();
		click(page().getListView(), "Android");
		waitFor(() -> lastVisit("Android") > 0);
		long visit = lastVisit("Android");
		activity.onBackPressed();
		assertEquals("[Общие, Android]", titles().toString());

		ListFragment list = page();
		ListView lv = list.getListView();
		// The position is taken from the view instead of assumed, because the list may hold header
		// rows; the long click on "Общие" below uses the position one above.
		int position = lv.getPositionForView(row(lv, "Android"));
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, "Android"), position, 0);
		// Runs the hide item of the action mode that the long click started.
		action(list, R.id.menu_action_hide);
		waitFor(() -> list.getListAdapter().getCount() == 1);
		assertEquals("[Общие]", titles().toString());

		// Pull-to-refresh reloads categories from the site; the hidden flag and the stored
		// last_visit must both survive it.
		pull(list.getView());
		runServices();
		assertEquals("[Общие]", titles().toString());
		assertEquals(visit, lastVisit("Android"));

		lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, "Общие"), position - 1, 0);
		action(list, R.id.menu_action_show_all);
		waitFor(() -> list.getListAdapter().getCount() == 2);
		assertEquals("[Общие, Android]", titles().toString());

		// With no active network, refresh only shows a toast, and no service is started.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		assertEquals("Нет подключения к сети", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void topicListsPageBy20UntilTheirEnds() throws Exception {
		open();
		click(page().getListView(), "Общие");
		click(page().getListView(), "Флейм");
		assertEquals(20, titles().size());
		pull(page().getView());
		// The next page (min=20) adds a single topic, 21 in all; fewer than 20 came back, so
		// pull-to-refresh is switched off at the end of the list.
		waitFor(() -> page().getListAdapter().getCount() == 21);
		assertFalse(ptr(page()).isPullToRefreshEnabled());
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		// Refresh drops back to the first 20 topics and turns pulling on again; the request counts
		// show min=0 sent twice (open and refresh) and min=20 sent once.
		waitFor(() -> page().getListAdapter().getCount() == 20);
		assertTrue(ptr(page()).isPullToRefreshEnabled());
		assertEquals(2, count("op=5&min=0&id=10"));
		assertEquals(1, count("op=5&min=20&id=10"));

		// Page 1 is "Последние", whose list pages in the same way without a forum id.
		pager.setCurrentItem(1);
		assertEquals("Картинки", titles().get(0));
		pull(page().getView());
		waitFor(() -> page().getListAdapter().getCount() == 24);
		// The 24 rows ended with a short page (4 < 20), so this pull sends no min=24 request; the
		// test waits for the spinner to stop and checks the count is unchanged.
		pull(page().getView());
		waitFor(() -> !ptr(page()).isRefreshing());
		assertEquals(24, titles().size());
		assertEquals(1, count("op=1&min=20"));
		assertEquals(0, count("op=1&min=24"));
	}

	@Test
	public void aTappedTopicOpensItsPostsAndReadsAsRead() throws Exception {
		open();
		click(page().getListView(), "Общие");
		click(page().getListView(), "Флейм");
		titles();
		ListView lv = page().getListView();
		// Tapping a topic starts ForumPostsActivity with the tapped topic as the "Forum.Topic"
		// extra, greys its title and stores one row in the topics table.
		click(lv, "Тема 0");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ForumPostsActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(600, ((ForumTopic) started.getParcelableExtra("Forum.Topic")).getThemeId());
		assertEquals(READ, titleColor(lv, "Тема 0"));
		waitFor(() -> DatabaseUtils.queryNumEntries(DBAdapter.getInstance(app()).getDatabase(), "topics") == 1);

		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		// After a refresh the list is rebuilt from the site, yet "Тема 0" keeps its read colour
		// while "Тема 1" stays unread.
		waitFor(() -> count("op=5&min=0&id=10") == 2);
		waitFor(() -> titleColor(page().getListView(), "Тема 1") == UNREAD);
		assertEquals(READ, titleColor(page().getListView(), "Тема 0"));
	}

	@Test
	public void aTopicListAsksForLoginAfterATripAwayAndShowsWithASession() throws Exception {
		open();
		// A full trip away and back; afterwards page 2 asks for a login through the
		// "Authorisation" fragment.
		controller.pause().saveInstanceState(new Bundle()).stop().restart().resume();
		pager.setCurrentItem(2);
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("Authorisation") != null);

		// Once logged in, a refresh fills the page with the session's single topic.
		login();
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		assertEquals("[Длинная]", titles().toString());
	}

	/**
	 * Idles first so pending fragment transactions finish before the current fragment is read.
	 */
	private ListFragment page() {
		idle();
		return (ListFragment) ((ForumPagerAdapter) pager.getAdapter()).getCurrentFragment();
	}

	/** Titles in the shown page's adapter. */
	private List<String> titles() throws Exception {
		ListFragment page = page();
		// Waits for a non-empty adapter, so this helper cannot be used to observe an empty page.
		waitFor(() -> page.getListAdapter() != null && page.getListAdapter().getCount() > 0);
		ListAdapter adapter = page.getListAdapter();
		List<String> list = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Items must be ForumTopic or ForumCategory; any other item type causes a
			// ClassCastException.
			list.add(item instanceof ForumTopic ? ((ForumTopic) item).getTitle() : ((ForumCategory) item).getTitle());
		}
		return list;
	}

	private long lastVisit(String title) {
		Cursor c = DBAdapter.getInstance(app()).getDatabase()
				.rawQuery("SELECT last_visit FROM forums WHERE title=?", new String[] { title });
		try {
			// Returns -1 when no forum has that title; with duplicate titles the first row found
			// is used.
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	private static int titleColor(ListView lv, String title) {
		return ((TextView) row(lv, title).findViewById(R.id.title)).getCurrentTextColor();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static PullToRefreshListView ptr(Fragment page) {
		return (PullToRefreshListView) page.getView().findViewById(R.id.pull_to_refresh_listview);
	}

	/**
	 * Matches the URL's tail with endsWith, so the query must be given whole and with its
	 * parameters in order.
	 */
	private int count(String query) {
		int n = 0;
		for (String rq : site.requests())
			if (rq.endsWith("forumsapi.php?" + query))
				n++;
		return n;
	}

	/**
	 * Reads the fragment's private action mode; it is null unless a long click started it first,
	 * so a NullPointerException would follow.
	 */
	private static void action(Fragment fragment, int id) throws Exception {
		Field field = fragment.getClass().getDeclaredField("mActionMode");
		field.setAccessible(true);
		((ActionMode) field.get(fragment)).getMenu().performIdentifierAction(id, 0);
		idle();
	}
}

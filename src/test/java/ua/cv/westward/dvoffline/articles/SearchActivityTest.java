/*
 * Robolectric tests that drive the search screen end to end: each test serves a fake site, opens
 * the search activity from the sections screen's search menu, fills the search dialog, and then
 * checks the result list, the article web view in the pager, or the empty view. Every helper reads
 * the activity field that open() sets, so open() must run before query(), dialog(), list() or
 * web(). A local search only finds stories already loaded into the cache, which is why the local
 * tests call loadSection first. A web search goes to the served site, and the request it sends is
 * checked.
 */
package ua.cv.westward.dvoffline.articles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.cv.westward.dvoffline.sections.SectionsActivityTest.loadSection;

import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ua.cv.westward.dvoffline.AppTestCase;
import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.articles.search.SearchActivity;
import ua.cv.westward.dvoffline.sections.SectionsActivity;
import ua.cv.westward.dvoffline.types.FragmentStatelessPagerAdapter;
import ua.cv.westward.dvoffline.utils.FileUtils;

public class SearchActivityTest extends AppTestCase {

	/**
	 * Null until open() builds the search activity; all helpers go through it.
	 */
	private SearchActivity activity;

	@Test
	public void localSearchFindsWordsInStoryAndOpensIt() throws Exception {
		startSite("sections.xml");
		// Fills the local store for the section so the local query has a story to match; the web
		// test below skips this step.
		loadSection("android");
		open();
		// Passing false clears the web check box, so the search runs locally.
		query("МЕНЕДЖЕР файлов", false);
		// Results arrive asynchronously, so the test polls until exactly one row is laid out
		// before reading it.
		waitFor(() -> list().getChildCount() == 1);
		assertEquals("Результаты поиска 'МЕНЕДЖЕР файлов'", activity.getSupportActionBar().getTitle());
		assertEquals("Файловый менеджер", ((TextView) list().getChildAt(0).findViewById(R.id.title)).getText().toString());

		// Clicking a result opens the article pager; the subtitle "1 из 1" is the signal that the
		// single hit is on screen.
		list().performItemClick(list().getChildAt(0), 0, 0);
		waitFor(() -> "1 из 1".equals(activity.getSupportActionBar().getSubtitle()));
		// A local hit is loaded by URL from the cache directory (cache dir + "/1-1002/story.htm"),
		// while a web hit is loaded as data (see the web test), so the two tests check different
		// WebView calls.
		String cache = FileUtils.getCacheDir(activity, "cache", false);
		assertEquals("file://" + cache + "/1-1002/story.htm", shadowOf(web()).getLastLoadedUrl());
	}

	@Test
	public void webSearchAsksSiteWithEncodedQuery() throws Exception {
		startSite("sections.xml");
		open();
		// Passing true ticks the web check box, so the query is sent to the served site rather
		// than searched locally.
		query("Гонки", true);
		waitFor(() -> list().getChildCount() == 1);
		// The query must appear percent-encoded in the site request with one escape per letter,
		// after the section and op parameters, exactly as written here.
		assertTrue(site.requests().contains(
				"GET http://api.dimonvideo.ru/smart/sapi.php?razdel=android&op=12&full=1&story=%c3%ee%ed%ea%e8"));

		list().performItemClick(list().getChildAt(0), 0, 0);
		waitFor(() -> "1 из 1".equals(activity.getSupportActionBar().getSubtitle()));
		// Web results are shown through loadDataWithBaseURL, so the check reads the loaded data
		// instead of a URL.
		assertTrue(shadowOf(web()).getLastLoadDataWithBaseURL().data.startsWith("<p>Аркадные гонки"));
	}

	@Test
	public void noResultsThenCancelCloses() throws Exception {
		startSite("sections.xml");
		loadSection("android");
		open();
		query("нет такого", false);
		TextView empty = (TextView) activity.findViewById(R.id.empty_view);
		// The empty view is filled asynchronously, so the test waits for it to become visible
		// before comparing its text.
		waitFor(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals("По запросу «нет такого» ничего не найдено", empty.getText().toString());
		// Reopening the search dialog and cancelling it closes the whole activity, not just the
		// dialog.
		shadowOf(activity).clickMenuItem(R.id.menu_search);
		// Lets the dialog fragment's transaction run so dialog() can find it by tag.
		idle();
		dialog().findViewById(R.id.cancel_btn).performClick();
		assertTrue(activity.isFinishing());
	}

	/**
	 * Starts SearchActivity from the intent that the sections screen's search menu actually fires,
	 * so it gets the same extras as a real launch; the trailing idle() lets the search dialog
	 * attach.
	 */
	private void open() throws Exception {
		SectionsActivity sections = Robolectric.buildActivity(SectionsActivity.class).setup().get();
		shadowOf(sections).clickMenuItem(R.id.menu_search);
		activity = Robolectric.buildActivity(SearchActivity.class, shadowOf(sections).getNextStartedActivity())
				.setup().get();
		idle();
	}

	/**
	 * Looks the dialog up again on each call; a NullPointerException follows if no fragment with
	 * the tag "SearchDialog" is attached.
	 */
	private View dialog() {
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SearchDialog")).getView();
	}

	/**
	 * Sets the query text and the web flag in the dialog, then presses OK, which starts the
	 * search.
	 */
	private void query(String text, boolean web) {
		((EditText) dialog().findViewById(R.id.query_edit)).setText(text);
		((CheckBox) dialog().findViewById(R.id.web_search_check)).setChecked(web);
		dialog().findViewById(R.id.ok_btn).performClick();
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.listview);
	}

	/**
	 * The pager adapter's primary item is the ArticleFragment being shown; its WebView holds the
	 * loaded story.
	 */
	private WebView web() {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		return (WebView) ((ArticleFragment) ((FragmentStatelessPagerAdapter) pager.getAdapter()).getPrimaryItem())
				.getView().findViewById(R.id.web_view);
	}
}

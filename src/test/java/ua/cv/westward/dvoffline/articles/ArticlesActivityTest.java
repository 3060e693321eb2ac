/*
 * Tests the article viewer against the site's sections fixture. Each test loads the android
 * section, opens ArticlesActivity at an index and waits for the pager's primary ArticleFragment.
 * Checks cover the web view content and read marking, the title and star toggles, and the link and
 * share menus. They also cover page navigation, subscribing with and without login, the comments
 * list, file download, link handling and back. open() sets the activity field, which pager(),
 * page() and web() read, so those helpers work only after open().
 */
package ua.cv.westward.dvoffline.articles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.cv.westward.dvoffline.sections.SectionsActivityTest.loadSection;
import static ua.cv.westward.dvoffline.sections.SectionsActivityTest.options;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ua.cv.westward.dvoffline.AppTestCase;
import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.articles.comments.CommentsListActivity;
import ua.cv.westward.dvoffline.articles.subscribes.SubscribesDialog;
import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.utils.FileUtils;

public class ArticlesActivityTest extends AppTestCase {

	/**
	 * Set by open() in each test; the helpers below read it.
	 */
	private ArticlesActivity activity;

	@Test
	public void viewerShowsStoryAndMarksItRead() throws Exception {
		startSite("sections.xml");
		loadSection("android");
		ActivityController<ArticlesActivity> controller = open(0);
		String cache = FileUtils.getCacheDir(activity, "cache", false);
		// The story is loaded as a local file from the cache folder, and the subtitle shows the
		// first of three pages.
		assertEquals("file://" + cache + "/1-1001/story.htm", shadowOf(web()).getLastLoadedUrl());
		assertEquals("1 из 3", activity.getSupportActionBar().getSubtitle());
		assertFalse(page().isRead());
		// The article is not marked read at once; it becomes read only after staying shown for 650
		// ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
		assertTrue(page().isRead());
		controller.pause();
		// Pausing stores the read flag, which is awaited as options 1 for article 1001.
		waitFor(() -> options(1001) == 1);
	}

	@Test
	public void titleAndStarTogglesSurvivePageRebuild() throws Exception {
		startSite("sections.xml");
		loadSection("android");
		DBAdapter.getInstance(RuntimeEnvironment.getApplication()).getDatabase()
				.execSQL("UPDATE ARTICLES SET options=3 WHERE siteid=1001");
		open(0);
		View head = page().getView().findViewById(R.id.head);
		head.performClick();
		head.findViewById(R.id.star).performClick();
		assertEquals(activity.getResources().getColor(R.color.unread_title_color),
				((TextView) head.findViewById(R.id.title)).getCurrentTextColor());
		assertFalse(page().isStarred());
		// Moving two pages away and back rebuilds the page, so both toggled states must come back
		// from storage.
		pager().setCurrentItem(2, false);
		idle();
		pager().setCurrentItem(0, false);
		idle();
		assertFalse(page().isRead());
		assertFalse(page().isStarred());
	}

	@Test
	public void menusShareArticleLink() throws Exception {
		startSite("sections.xml");
		loadSection("android");
		open(0);
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		shadowOf(activity).clickMenuItem(R.id.menu_article_copy_link);
		// Copy-link puts the plain article link on the clipboard; the BBCode variant wraps it with
		// the article title.
		assertEquals("https://dimonvideo.ru/android/1001", clipboard.getText().toString());
		shadowOf(activity).clickMenuItem(R.id.menu_article_copy_link_bbcode);
		assertEquals("[URL=https://dimonvideo.ru/android/1001]Гонки[/URL]", clipboard.getText().toString());
		shadowOf(activity).clickMenuItem(R.id.menu_article_share);
		// Share starts a chooser, and the real share intent travels in its EXTRA_INTENT.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("https://dimonvideo.ru/android/1001", share.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(activity).clickMenuItem(R.id.menu_article_browser);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://dimonvideo.ru/android/1001", view.getDataString());
	}

	@Test
	public void navigationBarTurnsPages() throws Exception {
		startSite("sections.xml");
		loadSection("android");
		open(0);
		activity.findViewById(R.id.btn_forward).performClick();
		assertEquals(1, pager().getCurrentItem());
		activity.findViewById(R.id.btn_back).performClick();
		assertEquals(0, pager().getCurrentItem());
	}

	@Test
	public void subscriptionDialogSendsChangedBox() throws Exception {
		startSite("sections.xml");
		loadSection("android");
		// Subscribing needs a login; without one the next test expects the Authorisation dialog
		// instead.
		login();
		open(0);
		shadowOf(activity).clickMenuItem(R.id.menu_subscribe);
		idle();
		View dialog = ((SubscribesDialog) activity.getSupportFragmentManager().findFragmentByTag("SubscribesDialog")).getView();
		CheckBox comments = (CheckBox) dialog.findViewById(R.id.subscribe_comments);
		CheckBox updates = (CheckBox) dialog.findViewById(R.id.subscribe_updates);
		// The updates box is awaited as enabled before either box is read, so the states checked
		// are the loaded ones.
		waitFor(updates::isEnabled);
		assertTrue(comments.isChecked());
		assertFalse(updates.isChecked());
		updates.setChecked(true);
		dialog.findViewById(R.id.ok_btn).performClick();
		// After the confirming toast, the site must hold both the new updates subscription and the
		// kept comments one.
		waitFor(() -> "Вы подписались на обновления".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(site.subscriptions("tester").contains("android:1001:updates"));
		assertTrue(site.subscriptions("tester").contains("android:1001:comments"));
	}

	@Test
	public void subscriptionWithoutLoginAsksForLogin() throws Exception {
		startSite("sections.xml");
		loadSection("android");
		open(0);
		shadowOf(activity).clickMenuItem(R.id.menu_subscribe);
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("Authorisation") != null);
		// Without login the subscription dialog must not appear at all.
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("SubscribesDialog"));
	}

	@Test
	public void pageBottomToolbarOpensComments() throws Exception {
		startSite("sections.xml");
		loadSection("android");
		open(0);
		View toolbar = page().getView().findViewById(R.id.toolbar);
		// The bottom toolbar is hidden at first and appears after 300 ms.
		assertEquals(View.GONE, toolbar.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(View.VISIBLE, toolbar.getVisibility());
		Button comments = (Button) toolbar.findViewById(R.id.btn_comments);
		// The comments button shows the count, two here.
		assertEquals("Комментарии (2)", comments.getText().toString());
		comments.performClick();

		Intent intent = shadowOf(activity).getNextStartedActivity();
		CommentsListActivity list = Robolectric.buildActivity(CommentsListActivity.class, intent).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.pull_to_refresh_listview).findViewById(android.R.id.list);
		// The two comments are read from rows 1 and 2, in order, so more than two rows must be
		// present.
		waitFor(() -> rows.getChildCount() > 2);
		View first = rows.getChildAt(1);
		assertEquals("user1", ((TextView) first.findViewById(R.id.author_text)).getText().toString());
		assertEquals("Спасибо", ((TextView) first.findViewById(R.id.comment_text)).getText().toString());
		assertEquals("Отлично работает",
				((TextView) rows.getChildAt(2).findViewById(R.id.comment_text)).getText().toString());
	}

	@Test
	public void downloadButtonSavesFile() throws Exception {
		startSite("sections.xml");
		loadSection("android");
		open(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Button file = (Button) page().getView().findViewById(R.id.btn_file);
		// The file button shows the download size.
		assertEquals("Скачать (1 Кб)", file.getText().toString());
		file.performClick();
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 5 may first show progress; the wait ends once its text starts with the
		// finished message.
		waitFor(() -> shadowOf(nm).getNotification(5) != null
				&& shadowOf(shadowOf(nm).getNotification(5)).getContentText().toString().startsWith("Файл загружен"));

		File saved = new File(FileUtils.getDownloadPath(), "race.apk");
		// The saved file is read back as windows-1251 text and must equal apk.
		assertEquals("apk", new String(Files.readAllBytes(saved.toPath()), "windows-1251"));
		assertEquals("Файл загружен: race.apk", shadowOf(shadowOf(nm).getNotification(5)).getContentText().toString());
		Cursor c = DBAdapter.getInstance(activity).rawQuery("SELECT path, status FROM DOWNLOADS", null);
		assertTrue(c.moveToFirst());
		// The DOWNLOADS row records the saved path and FINISHED status.
		assertEquals(saved.getPath() + " FINISHED", c.getString(0) + " " + c.getString(1));
		c.close();
	}

	@Test
	public void linksLeaveViewerAndBackFinishes() throws Exception {
		startSite("sections.xml");
		loadSection("android");
		open(0);
		WebView web = web();
		// Web links leave the viewer as ACTION_VIEW intents, while local file URLs load in the web
		// view.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://dimonvideo.ru/android/1002");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://dimonvideo.ru/android/1002", view.getDataString());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///sdcard/a.png");
		assertEquals("file:///sdcard/a.png", shadowOf(web).getLastLoadedUrl());

		// Back first steps back in the web view history while it can, and finishes the activity
		// only once it cannot.
		shadowOf(web).setCanGoBack(true);
		activity.onBackPressed();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		shadowOf(web).setCanGoBack(false);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	private ActivityController<ArticlesActivity> open(int index) throws Exception {
		// The first section of getSectionsList(0) is the one loaded; Index picks the starting
		// article.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticlesActivity.class)
				.putExtra("Section", DBAdapter.getInstance(RuntimeEnvironment.getApplication()).getSectionsList(0).get(0))
				.putExtra("Index", index);
		ActivityController<ArticlesActivity> controller = Robolectric.buildActivity(ArticlesActivity.class, intent).setup();
		activity = controller.get();
		// The pager's adapter and primary fragment appear later than setup(), so the test polls
		// for them.
		waitFor(() -> page() != null);
		return controller;
	}

	private ViewPager pager() {
		return (ViewPager) activity.findViewById(R.id.pager);
	}

	private ArticleFragment page() {
		ArticlesViewerPagerAdapter adapter = (ArticlesViewerPagerAdapter) pager().getAdapter();
		// Returns null until the adapter is set, which lets open() poll it safely.
		return adapter == null ? null : (ArticleFragment) adapter.getPrimaryItem();
	}

	private WebView web() {
		// Valid only once the page's view exists, which open() waits for.
		return (WebView) page().getView().findViewById(R.id.web_view);
	}
}

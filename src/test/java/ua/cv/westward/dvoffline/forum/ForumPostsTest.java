/*
 * Tests for a topic's posts screen. open(tid) builds the activity from an intent carrying the
 * ForumTopic that ForumsDownloader returns for the id. shown() re-reads the activity and its
 * "PostListFragment" after setup or recreate. page(first) waits until the first adapter item has
 * the given text and returns that row's post number, which tells which page is on screen.
 * requests() counts the page fetches for topic 700, so the tests can check that menu steps past
 * either end send nothing.
 */
package ua.cv.westward.dvoffline.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.ListFragment;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import site.SiteData.Post;
import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.helper.ForumsDownloader;
import ua.cv.westward.dvoffline.ui.WarningDialog;
import ua.cv.westward.dvoffline.utils.LinkMovementMethod;

public class ForumPostsTest extends ForumTestCase {
	private ActivityController<ForumPostsActivity> controller;
	private ForumPostsActivity activity;
	private ListFragment list;

	private void open(int tid) throws Exception {
		// The site starts only if it is not already running, so a test may call startSite and
		// login first, or call open twice.
		if (site == null)
			startSite("forum.xml");
		Intent intent = new Intent(app(), ForumPostsActivity.class)
				.putExtra("Forum.Topic", new ForumsDownloader(app()).getForumTopic(tid));
		controller = Robolectric.buildActivity(ForumPostsActivity.class, intent).setup();
		shown();
	}

	/**
	 * Must be called again after recreate, because controller.get() then returns a new activity
	 * with a new fragment.
	 */
	private void shown() {
		activity = controller.get();
		list = (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("PostListFragment");
	}

	/** Waits for the page whose first post has the text; gives the number of its first row. */
	private String page(String first) throws Exception {
		waitFor(() -> {
			ListAdapter adapter = list.getListAdapter();
			return adapter.getCount() > 0 && first.equals(((ForumPost) adapter.getItem(0)).getText());
		});
		idle();
		// After idle() the list view has laid out its rows, so row 0 can be read.
		return row(0, R.id.post_number);
	}

	private String row(int index, int id) {
		return ((TextView) list.getListView().getChildAt(index).findViewById(id)).getText().toString();
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	/**
	 * Counts requests whose query contains "op=6&id=700&", which are the page fetches for topic
	 * 700.
	 */
	private int requests() {
		int n = 0;
		for (String rq : site.requests())
			if (rq.contains("op=6&id=700&"))
				n++;
		return n;
	}

	@Test
	public void aTopicOpensOnItsLastPage() throws Exception {
		open(700);
		// The topic opens on its last page: 41 posts at 20 per page start pages at 1, 21 and 41,
		// so page 3 of 3 begins with #41.
		assertEquals("#41", page("Пост 41"));
		assertEquals("user1", row(0, R.id.post_author));
		assertEquals("Пост 41", row(0, R.id.post_text));
		assertEquals("Длинная", activity.getSupportActionBar().getTitle());
		assertEquals("Стр. 3 из 3", activity.getSupportActionBar().getSubtitle());
	}

	@Test
	public void pageMenusStepBy20ToBothEnds() throws Exception {
		open(700);
		page("Пост 41");
		int sent = requests();
		// "Next" on the last page does nothing, and "previous" moves to the page starting at #21.
		menu(R.id.menu_go_next);
		menu(R.id.menu_go_previous);
		assertEquals("#21", page("Пост 21"));
		assertEquals("Стр. 2 из 3", activity.getSupportActionBar().getSubtitle());
		menu(R.id.menu_go_next);
		assertEquals("#41", page("Пост 41"));
		menu(R.id.menu_go_first);
		assertEquals("#1", page("Пост 1"));
		menu(R.id.menu_go_previous);
		menu(R.id.menu_go_end);
		assertEquals("#41", page("Пост 41"));
		// Four fetches for the pages 21, 41, 1 and 41; "next" on the last page and "previous" on
		// the first page sent no request.
		assertEquals(sent + 4, requests());

		// After recreate the screen reopens on the page it was showing, and the menus still work.
		controller.recreate();
		shown();
		assertEquals("#41", page("Пост 41"));
		menu(R.id.menu_go_first);
		assertEquals("#1", page("Пост 1"));
	}

	@Test
	public void aReplyWithCyrillicAndFormCharactersArrivesIntact() throws Exception {
		startSite("forum.xml");
		// A reply needs a session, so login comes before the topic is opened; the site was started
		// just above, so open() keeps it.
		login();
		open(700);
		page("Пост 41");
		menu(R.id.menu_reply);
		assertEquals("Ответ в теме", activity.getSupportActionBar().getTitle());
		((TextView) activity.findViewById(R.id.edit_post)).setText("Привет & a=b+c");
		activity.findViewById(R.id.btn_send).performClick();
		waitFor(() -> "Сообщение отправлено".equals(ShadowToast.getTextOfLatestToast()));

		List<Post> posts = site.posts(700);
		// The site stores the ampersand escaped; the screen shows it unescaped again (see row 1
		// below).
		assertEquals("Привет &amp; a=b+c", posts.get(posts.size() - 1).text);
		// After sending, the editor is removed and the last page reloads with posts 41 and 42, two
		// rows in all.
		waitFor(() -> list.getListAdapter().getCount() == 2);
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("EditorFragment"));
		assertEquals("Длинная", activity.getSupportActionBar().getTitle());
		idle();
		assertEquals("#42", row(1, R.id.post_number));
		assertEquals("Привет & a=b+c", row(1, R.id.post_text));
	}

	@Test
	public void aClosedTopicRefusesAReplyAndTheSitesRefusalIsShown() throws Exception {
		// Topic 701 is closed: the reply menu only shows a toast, and no editor is added.
		open(701);
		page("Закрыто");
		menu(R.id.menu_reply);
		assertEquals("Тема закрыта", ShadowToast.getTextOfLatestToast());
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("EditorFragment"));

		login();
		open(700);
		page("Пост 41");
		menu(R.id.menu_reply);
		// Sending an empty text gets a refusal from the site, which is shown in an "ErrorDialog";
		// the post count stays at 41.
		activity.findViewById(R.id.btn_send).performClick();
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ErrorDialog") != null);
		WarningDialog dialog = (WarningDialog) activity.getSupportFragmentManager().findFragmentByTag("ErrorDialog");
		assertEquals("Введите текст сообщения",
				((TextView) dialog.getView().findViewById(R.id.message)).getText().toString());
		assertEquals(41, site.posts(700).size());
	}

	@Test
	public void linkActionsGiveTheTopicsMobileAddress() throws Exception {
		open(700);
		page("Пост 41");
		String url = "https://m.dimonvideo.ru/forum/topic_700/11/40";
		// Opening in a browser, copying the link and copying it as BBCode all use the same
		// address.
		menu(R.id.menu_open_browser);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(url, view.getDataString());
		ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
		menu(R.id.menu_copy_link);
		assertEquals(url, clipboard.getText().toString());
		menu(R.id.menu_copy_bbcode);
		assertEquals("[URL=" + url + "]здесь[/URL]", clipboard.getText().toString());
	}

	@Test
	public void postImagesAreDrawnWhereTheirOwnUrlStandsAndLinksAreTappable() throws Exception {
		open(702);
		// Topic 702's first post text comes from the served data, so the test waits for exactly
		// that page.
		page(site.posts(702).get(0).text);
		TextView text = (TextView) list.getListView().getChildAt(0).findViewById(R.id.post_text);
		// Images load asynchronously; the served a.png is 1 pixel wide, while the missing none.png
		// keeps a different drawable.
		waitFor(() -> image(text, "a.png").getIntrinsicWidth() == 1);
		assertNotSame(image(text, "a.png"), image(text, "none.png"));
		URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
		assertEquals("https://dimonvideo.ru/android/1", links[0].getURL());
		assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
	}

	/**
	 * Finds the image span whose source ends in "/img/" plus the name, and returns its current
	 * drawable, or null if no span matches.
	 */
	private static Drawable image(TextView text, String name) {
		for (ImageSpan span : ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class))
			if (span.getSource().endsWith("/img/" + name))
				return span.getDrawable();
		return null;
	}
}

/*
 * Tests drive MailViewerActivity over the inbox: opening it from a mailbox row, deleting under
 * each PM_DEL_MOVE setting, menu commands, link copy and moving a message to another folder. The
 * page on screen comes from the pager adapter's current fragment. Because pages load off the main
 * thread, the tests poll with waitFor rather than asserting at once.
 */
package ua.cv.westward.dvoffline.messages;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.messages.mailbox.MailboxActivity;
import ua.cv.westward.dvoffline.messages.mailbox.MailboxSelectDialog;
import ua.cv.westward.dvoffline.messages.viewer.MailViewerActivity;
import ua.cv.westward.dvoffline.messages.viewer.MailViewerPagerAdapter;
import ua.cv.westward.dvoffline.messages.viewer.MessageFragment;

public class MailViewerTest extends MailTestCase {

	/**
	 * Returns null while the adapter has no current fragment.
	 */
	private static MailMessage shown(MailViewerActivity viewer) {
		idle();
		return currentPage(viewer) == null ? null : currentPage(viewer).getMessage();
	}

	/**
	 * Opens the inbox feed at a list position and returns once a page shows a message.
	 */
	private MailViewerActivity viewer(int position) throws Exception {
		Intent i = new Intent(app(), MailViewerActivity.class).putExtra("Feed", "inbox").putExtra("Position", position);
		MailViewerActivity viewer = Robolectric.buildActivity(MailViewerActivity.class, i).setup().get();
		waitFor(() -> shown(viewer) != null);
		return viewer;
	}

	private static void waitShown(MailViewerActivity viewer, String subject) throws Exception {
		waitFor(() -> shown(viewer) != null && shown(viewer).getText().equals(subject));
	}

	@Test
	public void rowTapOpensViewerThatMarksMessageRead() throws Exception {
		login();
		MailboxActivity mailbox = openMailbox();
		ListView lv = mailList(mailbox);
		View row = rowViews(mailbox).get(2);
		lv.performItemClick(row, lv.getPositionForView(row), 0);
		ShadowActivity.IntentForResult started = shadowOf(mailbox).getNextStartedActivityForResult();
		MailViewerActivity viewer = Robolectric.buildActivity(MailViewerActivity.class, started.intent).setup().get();
		waitShown(viewer, "Ответ в теме");
		// Row index 2 opens the third of the four inbox messages, which the subtitle counts.
		assertEquals("3 из 4", viewer.getSupportActionBar().getSubtitle());

		// Advancing the clock 650 ms lets the viewer mark the message read: one mark request for
		// 103 goes out, and result code 1 makes the mailbox show the row as read after its sync.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
		waitFor(() -> !message(103).getOption(SiteMessage.OPTION_UNREAD_MESSAGE));
		assertEquals(1, requests("deit=mark&pmid=103").size());
		viewer.finish();
		assertEquals(1, shadowOf(viewer).getResultCode());
		shadowOf(mailbox).receiveResult(started.intent, 1, null);
		runServices();
		waitFor(() -> !rowViews(mailbox).get(2).getMessage().getOption(SiteMessage.OPTION_UNREAD_MESSAGE));
	}

	@Test
	public void removalMovesPagerPerSetting() throws Exception {
		login();
		MailViewerActivity viewer = viewer(2);
		// Deleting sends one del request and shows a neighbouring message; which one depends on
		// PM_DEL_MOVE.
		shadowOf(viewer).clickMenuItem(R.id.menu_mail_delete);
		waitShown(viewer, "Вопрос");
		waitFor(() -> requests("deit=del&pmid=103").size() == 1);

		set("PM_DEL_MOVE", "Prev");
		MailViewerActivity prev = viewer(0);
		shadowOf(prev).clickMenuItem(R.id.menu_mail_delete);
		waitShown(prev, "Вопрос");
		// A result code of 2 from the editor also moves the viewer on to another message.
		shadowOf(prev).clickMenuItem(R.id.menu_mail_reply);
		Intent reply = shadowOf(prev).getNextStartedActivityForResult().intent;
		shadowOf(prev).receiveResult(reply, 2, null);
		waitShown(prev, "Комментарий к файлу");

		set("PM_DEL_MOVE", "List");
		// Under List the viewer finishes with result 1 instead of paging, and one inbox message is
		// left stored.
		MailViewerActivity list = viewer(0);
		shadowOf(list).clickMenuItem(R.id.menu_mail_delete);
		waitFor(list::isFinishing);
		assertEquals(1, shadowOf(list).getResultCode());
		assertEquals(asList("Комментарий к файлу"), stored(MessagesFeed.inbox.getType()));
	}

	@Test
	public void viewerMenuCommandsAndLinkCopy() throws Exception {
		login();
		MailViewerActivity viewer = viewer(1);
		// On a read message, menu_mail_read sends umark for 102 and shows it as unread; the
		// browser item opens the message's page and reply hands message 102 to the editor.
		shadowOf(viewer).clickMenuItem(R.id.menu_mail_read);
		waitFor(() -> requests("deit=umark&pmid=102").size() == 1);
		assertTrue(shown(viewer).getOption(SiteMessage.OPTION_UNREAD_MESSAGE));
		shadowOf(viewer).clickMenuItem(R.id.menu_mail_browser);
		assertEquals("https://dimonvideo.ru/pm/6/102", shadowOf(viewer).getNextStartedActivity().getDataString());
		shadowOf(viewer).clickMenuItem(R.id.menu_mail_reply);
		Intent reply = shadowOf(viewer).getNextStartedActivity();
		assertEquals(102, ((MailMessage) reply.getParcelableExtra("Msg")).getSiteId());

		// The hit test names an anchor, so the long click starts an action mode whose copy item
		// puts the link on the clipboard and shows a toast.
		WebView web = webView(viewer);
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(
				WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://api.dimonvideo.ru/x"));
		// WebView hands long clicks to its engine, which Robolectric has not: the page's listener gets it
		currentPage(viewer).onLongClick(web);
		actionMode(viewer).getMenu().performIdentifierAction(R.id.menu_action_copy, 0);
		ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("http://api.dimonvideo.ru/x", clipboard.getText().toString());
		assertEquals("Ссылка скопирована", ShadowToast.getTextOfLatestToast());

		// The move dialog lists two target folders; choosing the first sends message 102 to tasks
		// on the site, and the viewer moves to another message.
		shadowOf(viewer).clickMenuItem(R.id.menu_mail_move_to);
		idle();
		MailboxSelectDialog dlg = (MailboxSelectDialog) viewer.getSupportFragmentManager().findFragmentByTag("SelectMailbox");
		ListView folders = (ListView) dlg.getView().findViewById(R.id.listview);
		shadowOf(folders).populateItems();
		assertEquals("Задачи", ((TextView) folders.getChildAt(0)).getText().toString());
		assertEquals("Архив", ((TextView) folders.getChildAt(1)).getText().toString());
		shadowOf(folders).performItemClick(0);
		waitShown(viewer, "Привет");
		waitFor(() -> site.folder("tester", "tasks").size() == 1);
	}

	/**
	 * Reads the shown page from the adapter's record rather than from the pager's children.
	 */
	private static MessageFragment currentPage(MailViewerActivity viewer) {
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
		return ((MailViewerPagerAdapter) pager.getAdapter()).getCurrentFragment();
	}

	/**
	 * The WebView is the first child of the page's wrapper.
	 */
	private static WebView webView(MailViewerActivity viewer) {
		View page = currentPage(viewer).getView();
		return (WebView) ((ViewGroup) page.findViewById(R.id.wrapper)).getChildAt(0);
	}
}

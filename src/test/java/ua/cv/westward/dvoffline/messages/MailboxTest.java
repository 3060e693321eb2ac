/*
 * Tests drive MailboxActivity against tester's mailbox: logging in from the refresh prompt,
 * switching folders, pull-to-refresh, folder-wide menu commands and the multi-select action mode.
 * Each test starts a command and drains the queued services with runServices. It then checks the
 * rows shown through the polling assertRows, the API requests in the order sent, and the messages
 * stored in the database.
 */
package ua.cv.westward.dvoffline.messages;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dy.soft.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import ua.cv.westward.dvoffline.MainActivity;
import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.messages.mailbox.MailboxActivity;
import ua.cv.westward.dvoffline.messages.mailbox.MailboxSelectDialog;
import ua.cv.westward.dvoffline.utils.Commands;
import ua.cv.westward.dvoffline.utils.FileUtils;

public class MailboxTest extends MailTestCase {

	@Test
	public void loginDialogBringsInboxIntoList() throws Exception {
		startSite("mail.xml");
		MailboxActivity activity = Robolectric.buildActivity(MailboxActivity.class).setup().get();
		// Refreshing while logged out shows the authorisation dialog; submitting it logs in, and
		// the services that follow load all four inbox messages.
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		runServices();

		AuthorisationDialog dlg = (AuthorisationDialog) activity.getSupportFragmentManager()
				.findFragmentByTag("Authorisation");
		TextView message = (TextView) dlg.getView().findViewById(R.id.message);
		assertTrue(message.getText().toString().startsWith("Войдите на сайт"));
		((EditText) dlg.getView().findViewById(R.id.login)).setText("tester");
		((EditText) dlg.getView().findViewById(R.id.password)).setText("secret");
		dlg.getView().findViewById(R.id.ok_btn).performClick();
		runServices();

		assertRows(activity, asList("Привет", "Вопрос", "Ответ в теме", "Комментарий к файлу"));
	}

	@Test
	public void messagesButtonOpensInboxAndNavigationSwitchesFolders() throws Exception {
		login();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The main screen's messages button starts the mailbox; its intent is replayed into a
		// built activity.
		main.findViewById(R.id.btn_messages).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		MailboxActivity activity = Robolectric.buildActivity(MailboxActivity.class, intent).setup().get();
		assertRows(activity, asList("Привет", "Вопрос", "Ответ в теме", "Комментарий к файлу"));

		// Navigation indexes follow MessagesFeed ordinals; the ark folder's menu has no delete-all
		// item, and sent is empty.
		activity.getSupportActionBar().setSelectedNavigationItem(MessagesFeed.ark.ordinal());
		assertRows(activity, asList("Старое"));
		assertNull(menuItem(activity, R.id.menu_delete_all));
		activity.getSupportActionBar().setSelectedNavigationItem(MessagesFeed.deleted.ordinal());
		assertRows(activity, asList("Реклама"));
		activity.getSupportActionBar().setSelectedNavigationItem(MessagesFeed.sent.ordinal());
		assertRows(activity, Collections.<String>emptyList());

		// TAG_FEED_NAME picks the starting folder, and the navigation selection follows it.
		intent = new Intent(app(), MailboxActivity.class).putExtra(MailboxActivity.TAG_FEED_NAME, "ark");
		MailboxActivity ark = Robolectric.buildActivity(MailboxActivity.class, intent).setup().get();
		assertRows(ark, asList("Старое"));
		assertEquals(MessagesFeed.ark.ordinal(), ark.getSupportActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void pullSyncsShownFolderOnly() throws Exception {
		login();
		MailboxActivity activity = openMailbox();
		activity.getSupportActionBar().setSelectedNavigationItem(MessagesFeed.ark.ordinal());
		// Moving inbox message 102 to ark on the site lets the pull bring it into the shown
		// folder. The new requests are one a=36, one ops=2 and one fetch of 102, and the inbox is
		// not reloaded, so it still stores four.
		site.folder("tester", "inbox").get(1).folder = "ark";
		int before = site.requests().size();
		PullToRefreshListView list = (PullToRefreshListView) activity.findViewById(R.id.pull_to_refresh_listview);
		pull(list);
		runServices();

		assertRows(activity, asList("Вопрос", "Старое"));
		assertFalse(list.isRefreshing());
		assertEquals(asList("msgapi.php?a=36", "msgapi.php?ops=2", "msgapi.php?a=6&ops=102"),
				requests("msgapi").subList(before, site.requests().size()));
		assertEquals(4, stored(MessagesFeed.inbox.getType()).size());
	}

	@Test
	public void folderCommandsReachSiteThenSync() throws Exception {
		login();
		MailboxActivity activity = openMailbox();
		int[] items = { R.id.menu_recalculate, R.id.menu_delete_forum, R.id.menu_delete_comments,
				R.id.menu_delete_thanks, R.id.menu_delete_reputation, R.id.menu_delete_read, R.id.menu_delete_all };
		// Each item's service is awaited and drained in turn, so the deit requests go out in menu
		// order; after delete-forum only the third row is gone.
		for (int item : items) {
			shadowOf(activity).clickMenuItem(item);
			waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
			runServices();
			if (item == R.id.menu_delete_forum)
				assertRows(activity, asList("Привет", "Вопрос", "Комментарий к файлу"));
		}
		assertEquals(asList("msgapi.php?a=7&deit=peres", "msgapi.php?a=7&deit=for", "msgapi.php?a=7&deit=kom",
				"msgapi.php?a=7&deit=blag", "msgapi.php?a=7&deit=repa", "msgapi.php?a=7&deit=deletep",
				"msgapi.php?a=7&deit=delete"), requests("deit="));
		assertRows(activity, Collections.<String>emptyList());
		// Five is the four inbox messages plus the one the deleted folder already held.
		assertEquals(5, stored(MessagesFeed.deleted.getType()).size());
	}

	@Test
	public void checkedRowsMoveToChosenFolder() throws Exception {
		login();
		MailboxActivity activity = openMailbox();
		// A long press starts the action mode and checks row 1; a tap then adds row 2, so only the
		// middle two rows are checked.
		longPress(activity, 1);
		tap(activity, 2);
		List<MessageHeadView> views = rowViews(activity);
		assertEquals(asList(false, true, true, false), asList(views.get(0).isChecked(), views.get(1).isChecked(),
				views.get(2).isChecked(), views.get(3).isChecked()));

		actionMode(activity).getMenu().performIdentifierAction(R.id.menu_action_move_to, 0);
		idle();
		MailboxSelectDialog dlg = (MailboxSelectDialog) activity.getSupportFragmentManager().findFragmentByTag("SelectMailbox");
		ListView folders = (ListView) dlg.getView().findViewById(R.id.listview);
		shadowOf(folders).populateItems();
		// The dialog offers two folders; index 1 sends one ark request for each checked message,
		// 102 and 103. The action mode then ends and the list leaves choice mode.
		assertEquals(2, folders.getCount());
		shadowOf(folders).performItemClick(1);
		waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
		runServices();
		assertEquals(asList("msgapi.php?a=7&deit=ark&pmid=102", "msgapi.php?a=7&deit=ark&pmid=103"), requests("deit="));
		assertRows(activity, asList("Привет", "Комментарий к файлу"));
		assertEquals(ListView.CHOICE_MODE_NONE, mailList(activity).getChoiceMode());
	}

	@Test
	public void actionModeMarksDeletesAndRestores() throws Exception {
		login();
		MailboxActivity activity = openMailbox();
		longPress(activity, 0);
		tap(activity, 1);
		// Marking rows 0 and 1 read sends mark for 101 and 102.
		command(activity, R.id.menu_action_read);
		waitFor(() -> !rowViews(activity).get(0).getMessage().getOption(SiteMessage.OPTION_UNREAD_MESSAGE));

		longPress(activity, 0);
		// Select-all then delete sends del for all four. In deleted, undelete on the first row
		// sends vostkorz for 101 and email-delete on the new first row sends mail for 102, leaving
		// only 101 in the stored inbox.
		actionMode(activity).getMenu().performIdentifierAction(R.id.menu_action_select_all, 0);
		command(activity, R.id.menu_action_delete);
		assertRows(activity, Collections.<String>emptyList());

		activity.getSupportActionBar().setSelectedNavigationItem(MessagesFeed.deleted.ordinal());
		waitFor(() -> rows(activity).size() == 5);
		longPress(activity, 0);
		command(activity, R.id.menu_action_undelete);
		longPress(activity, 0);
		command(activity, R.id.menu_action_email_delete);
		assertEquals(asList("msgapi.php?a=7&deit=mark&pmid=101", "msgapi.php?a=7&deit=mark&pmid=102",
				"msgapi.php?a=7&deit=del&pmid=101", "msgapi.php?a=7&deit=del&pmid=102",
				"msgapi.php?a=7&deit=del&pmid=103", "msgapi.php?a=7&deit=del&pmid=104",
				"msgapi.php?a=7&deit=vostkorz&pmid=101", "msgapi.php?a=7&deit=mail&pmid=102"), requests("deit="));
		assertEquals(asList("Привет"), stored(MessagesFeed.inbox.getType()));
		assertRows(activity, asList("Ответ в теме", "Комментарий к файлу", "Реклама"));
	}

	/**
	 * Calls the list's long-click listener directly with the row's adapter position; row indexes
	 * the shown MessageHeadView rows, which need not match that position.
	 */
	private static void longPress(MailboxActivity activity, int row) {
		ListView lv = mailList(activity);
		int position = lv.getPositionForView(rowViews(activity).get(row));
		lv.getOnItemLongClickListener().onItemLongClick(lv, rowViews(activity).get(row), position, 0);
	}

	/**
	 * Item click on a row, which in action mode toggles the row's check.
	 */
	private static void tap(MailboxActivity activity, int row) {
		ListView lv = mailList(activity);
		View view = rowViews(activity).get(row);
		lv.performItemClick(view, lv.getPositionForView(view), 0);
	}

	/**
	 * Runs an action-mode item, waits for the service it starts and drains it.
	 */
	private static void command(MailboxActivity activity, int item) throws Exception {
		actionMode(activity).getMenu().performIdentifierAction(item, 0);
		waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
		runServices();
	}

	@Test
	public void messageWithoutTextIsNotStoredWithBodyOfAnother() throws Exception {
		// Both messages share every attribute except id; the body reply for message 1 has a text
		// element, and the one for 2 has only doptext.
		String message = "<message date=\"1717000000\" title=\"t\" userfrom=\"admin\" system=\"0\" prioritet=\"2\""
				+ " otv=\"0\" attfile=\"0\" unread=\"0\" id=";
		// Replies depend on the query: a=36 answers the login, the query equal to the string null
		// gets the two-message inbox listing, and bodies are chosen by the ops=1 suffix.
		serve(query -> XML + (query.equals("a=36") ? "<auth><text>OK</text></auth>"
				: query.equals("null") ? "<inbox>" + message + "\"1\"/>" + message + "\"2\"/></inbox>"
				: query.endsWith("ops=1") ? "<pm><text>Первое</text></pm>" : "<pm><doptext>Второе</doptext></pm>"));
		Commands.syncMailbox(app(), "inbox");
		runServices();

		String dir = FileUtils.getCacheDir(app(), "mail", false);
		// Each message gets its own story.htm under 10-<id>; the second must not reuse the first
		// one's body even though its reply lacks a text element.
		assertTrue(Utils.readFileToString(new File(dir, "10-1/story.htm")).contains("Первое"));
		assertEquals(2, stored(MessagesFeed.inbox.getType()).size());
		assertFalse(Utils.readFileToString(new File(dir, "10-2/story.htm")).contains("Первое"));
	}
}

/*
 * Tests follow new inbox mail from a sync to the main screen counter, the icon widget badge and
 * the mail notification, then through the notification's tap and action intents. Intents are
 * pulled out of pending intents with Robolectric shadows and replayed into freshly built
 * activities. The commands those activities start are read back from the next started service.
 */
package ua.cv.westward.dvoffline.messages;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import ua.cv.westward.dvoffline.ActionActivity;
import ua.cv.westward.dvoffline.IconWidget;
import ua.cv.westward.dvoffline.MainActivity;
import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.informer.ActionEvent;
import ua.cv.westward.dvoffline.informer.ActionInformer;
import ua.cv.westward.dvoffline.messages.editor.MessageEditorActivity;
import ua.cv.westward.dvoffline.messages.mailbox.MailboxActivity;
import ua.cv.westward.dvoffline.messages.viewer.MailViewerActivity;
import ua.cv.westward.dvoffline.service.ServiceCommand;
import ua.cv.westward.dvoffline.service.WorkerService;
import ua.cv.westward.dvoffline.utils.Commands;
import ua.cv.westward.dvoffline.utils.FileUtils;

public class MailNotificationTest extends MailTestCase {


	private static NotificationManager manager() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Mail notifications are posted under id 2; returns null when none is shown.
	 */
	private static Notification mailNote() {
		return shadowOf(manager()).getNotification(2);
	}

	/**
	 * A for-each over a missing EXTRA_TEXT_LINES array throws, so this needs an inbox-style
	 * notification.
	 */
	private static List<String> lines(Notification n) {
		List<String> list = new ArrayList<String>();
		for (CharSequence s : n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES))
			list.add(s.toString());
		return list;
	}

	/**
	 * Takes, and so removes, the next started service intent and returns its command, or '?' when
	 * the extra is missing.
	 */
	private static char startedCommand() {
		return shadowOf(app()).getNextStartedService().getCharExtra(WorkerService.TAG_COMMAND, '?');
	}

	/** Moves a message of the stand-in into the inbox as unread, as if it had just arrived. */
	private void arrives(String folder) {
		site.SiteData.Message m = site.folder("tester", folder).get(0);
		m.folder = "inbox";
		m.unread = 1;
	}

	@Test
	public void newInboxMailReachesCountersWidgetAndNotification() throws Exception {
		startSite("mail.xml");
		set("NOTE_MAIL_ENABLE", true);
		set("WIDGET_COUNTER", "PM");
		int widget = shadowOf(AppWidgetManager.getInstance(app())).createWidget(IconWidget.class, R.layout.widget_icon2);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		login();

		// 2(4) is two unread of four inbox messages; the badge shows only the unread count, and
		// the notification has one sender: subject line per unread message.
		assertEquals("2(4)", ((TextView) main.findViewById(R.id.btn_messages).findViewById(R.id.counter)).getText().toString());
		View badge = shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widget).findViewById(R.id.widget_counter);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("2", ((TextView) badge).getText().toString());
		assertEquals(asList("admin: Привет", "admin: Ответ в теме"), lines(mailNote()));

		set("PM_NOTE_AUTOOPEN", true);
		Intent tap = shadowOf(mailNote().contentIntent).getSavedIntent();
		assertEquals(MailboxActivity.class.getName(), tap.getComponent().getClassName());
		MailboxActivity mailbox = Robolectric.buildActivity(MailboxActivity.class, tap).setup().get();
		assertEquals(ServiceCommand.SYNC_MAILBOXES.toValue(), startedCommand());
		waitFor(() -> shadowOf(mailbox).peekNextStartedActivityForResult() != null);
		Intent viewer = shadowOf(mailbox).getNextStartedActivityForResult().intent;
		assertEquals(MailViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(0, viewer.getIntExtra("Position", -1));
		mailbox.onBackPressed();
		assertEquals(MainActivity.class.getName(), shadowOf(mailbox).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void newMailIsNotifiedUntilInboxIsSeenButNotWhileItIsOpen() throws Exception {
		set("NOTE_MAIL_ENABLE", true);
		login();
		ActionInformer informer = ActionInformer.getInstance(app());
		// Clearing first leaves mailNote showing only what this sync posts.
		manager().cancelAll();
		arrives("ark");
		Commands.syncMailboxes(app());
		runServices();
		assertEquals(asList("admin: Привет", "admin: Ответ в теме", "user1: Старое"), lines(mailNote()));
		assertEquals(ActionEvent.UNREAD_MAIL, informer.getActionEvent());

		// Opening and leaving the mailbox counts as seeing it: the new-messages flag drops while
		// the unread count stays 3 and the event returns to DEFAULT.
		Robolectric.buildActivity(MailboxActivity.class).setup().pause().stop();
		waitFor(() -> !informer.hasNewMessages());
		assertEquals(3, informer.getData().unreadMessages);
		assertEquals(ActionEvent.DEFAULT, informer.getActionEvent());

		manager().cancelAll();
		// While a mailbox stays open, an arrival still sets the flag but posts no notification.
		Robolectric.buildActivity(MailboxActivity.class).setup();
		arrives("deleted");
		Commands.syncMailboxes(app());
		runServices();
		assertTrue(informer.hasNewMessages());
		assertNull(mailNote());
	}

	@Test
	public void singleMessageNotificationDeletesAndReplies() throws Exception {
		startSite("mail.xml");
		// Marking the third inbox message read leaves one unread, which turns the notification
		// into a single-message one with sender, subject and body lines and two actions.
		site.folder("tester", "inbox").get(2).unread = 0;
		set("NOTE_MAIL_ENABLE", true);
		login();
		Notification note = mailNote();
		assertEquals(asList("От: admin", "Привет", "Текст ссылка"), lines(note));
		assertEquals("Удалить", note.actions[0].title.toString());
		assertEquals("Ответить", note.actions[1].title.toString());

		// Both actions go through ActionActivity, which finishes at once; reply opens the editor
		// on message 101 and cancels the notification.
		Intent reply = shadowOf(note.actions[1].actionIntent).getSavedIntent();
		ActionActivity action = Robolectric.buildActivity(ActionActivity.class, reply).setup().get();
		assertTrue(action.isFinishing());
		Intent editor = shadowOf(action).getNextStartedActivity();
		assertEquals(MessageEditorActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(101, ((MailMessage) editor.getParcelableExtra("Msg")).getSiteId());
		assertNull(mailNote());

		// Delete starts SYNC_MAILBOX, sends one del request for 101 and removes both the stored
		// row and its 10-101 cache folder.
		File dir = new File(FileUtils.getCacheDir(app(), "mail", false), "10-101");
		assertTrue(dir.exists());
		Intent delete = shadowOf(note.actions[0].actionIntent).getSavedIntent();
		action = Robolectric.buildActivity(ActionActivity.class, delete).setup().get();
		assertTrue(action.isFinishing());
		waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
		assertEquals(ServiceCommand.SYNC_MAILBOX.toValue(), startedCommand());
		assertEquals(1, requests("deit=del&pmid=101").size());
		assertNull(message(101));
		assertTrue(!dir.exists());
	}
}

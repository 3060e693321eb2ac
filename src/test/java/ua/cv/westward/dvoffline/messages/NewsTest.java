/*
 * Tests for site news and the event log, seen through the service, the notification, the menus and
 * the news list. The news update runs as a service command. Its outcome is checked through the
 * stored messages and the ActionInformer's last task event. The menus swap their plain messages
 * item for an event item on another thread, so the helpers poll. List rows are read back from the
 * views after forcing the list to populate, with the date line removed.
 */
package ua.cv.westward.dvoffline.messages;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import ua.cv.westward.dvoffline.MainActivity;
import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.informer.ActionEvent;
import ua.cv.westward.dvoffline.informer.ActionInformer;
import ua.cv.westward.dvoffline.informer.TaskEvent;
import ua.cv.westward.dvoffline.messages.mailbox.MailboxActivity;
import ua.cv.westward.dvoffline.messages.news.NewsDialog;
import ua.cv.westward.dvoffline.messages.news.NewsViewerActivity;
import ua.cv.westward.dvoffline.service.ServiceCommand;
import ua.cv.westward.dvoffline.utils.Commands;

public class NewsTest extends MailTestCase {

	/** The texts of the list's rows, each without the date line above it. */
	private static List<String> texts(ListView list) {
		// Without populateItems the shadow ListView has no child rows to read.
		shadowOf(list).populateItems();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			String s = ((TextView) list.getChildAt(i).findViewById(R.id.message)).getText().toString();
			// Keeps the text after the first newline. A row with no newline is kept whole, because
			// indexOf gives -1.
			texts.add(s.substring(s.indexOf('\n') + 1));
		}
		return texts;
	}

	private static ListView listOf(NewsViewerActivity activity) {
		// The viewer's list is the first child of the content frame.
		return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static void updateNews() throws Exception {
		Commands.startService(app(), ServiceCommand.UPDATE_NEWS, null);
		runServices();
	}

	/**
	 * Whether the activity's menu comes to show the event item with this title in place of the plain
	 * one (the event reaches the screen from the counting thread by a posted broadcast).
	 */
	private static boolean showsEvent(SherlockFragmentActivity activity, ActionEvent event) throws Exception {
		// Polls every 10 ms for up to 5 seconds, then checks once more, so a timeout returns false
		// for the caller's assert to report.
		for (long end = System.currentTimeMillis() + 5000; !shows(activity, event) && System.currentTimeMillis() < end;)
			Thread.sleep(10);
		return shows(activity, event);
	}

	private static boolean shows(SherlockFragmentActivity activity, ActionEvent event) throws Exception {
		// DEFAULT means the plain messages item is shown and the event item hidden. Any other
		// event needs the event item visible, titled with that event's string resource.
		if (event == ActionEvent.DEFAULT)
			return menuItem(activity, R.id.menu_messages).isVisible() && !menuItem(activity, R.id.menu_messages_event).isVisible();
		return menuItem(activity, R.id.menu_messages_event).isVisible()
				&& menuItem(activity, R.id.menu_messages_event).getTitle().toString().equals(app().getString(event.getTitleResource()));
	}

	@Test
	public void newsAreStoredOnceAndExpiredOnesDropped() throws Exception {
		startSite("mail.xml");
		set("NOTE_NEWS_ENABLE", true);
		ActionInformer informer = ActionInformer.getInstance(app());
		long now = System.currentTimeMillis() / 1000;
		// Adds a news row (type 2) whose date is now − 864000 s, stored in milliseconds, with ts
		// now − 691200 s in seconds. The update must drop it, since only the two fetched news
		// remain.
		DBAdapter.getInstance(app()).getDatabase().execSQL("INSERT INTO MESSAGES (date, text, options, type, ts) VALUES (?, ?, 0, 2, ?)",
				new Object[] { (now - 10 * 86400) * 1000, "Истёкшая", now - 8 * 86400 });
		updateNews();
		assertEquals(asList("Новый раздел", "Новая версия"), stored(SiteMessage.TYPE_NEWS));
		assertEquals(TaskEvent.UPDATE_NEWS, informer.getLastTaskEvent());

		// A second update stores no duplicates and reports STOP instead of UPDATE_NEWS.
		updateNews();
		assertEquals(asList("Новый раздел", "Новая версия"), stored(SiteMessage.TYPE_NEWS));
		assertEquals(TaskEvent.STOP, informer.getLastTaskEvent());

		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Tapping notification 1 opens the news viewer. Its rows load asynchronously, hence the
		// wait.
		Notification note = shadowOf(nm).getNotification(1);
		Intent tap = shadowOf(note.contentIntent).getSavedIntent();
		NewsViewerActivity list = Robolectric.buildActivity(NewsViewerActivity.class, tap).setup().get();
		assertEquals("Новости сайта", list.getSupportActionBar().getTitle());
		waitFor(() -> texts(listOf(list)).size() == 2);
		assertEquals(asList("Новый раздел", "Новая версия"), texts(listOf(list)));
	}

	@Test
	public void unreadNewsEventOpensDialogAndListMarksRead() throws Exception {
		startSite("mail.xml");
		set("FLAG_WELCOME", false);
		updateNews();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(showsEvent(main, ActionEvent.UNREAD_NEWS));

		shadowOf(main).clickMenuItem(R.id.menu_messages_event);
		// The dialog is added by a fragment transaction that has to run before it can be found by
		// tag.
		idle();
		NewsDialog dlg = (NewsDialog) main.getSupportFragmentManager().findFragmentByTag("NewsDialog");
		ListView rows = (ListView) dlg.getView().findViewById(R.id.listview);
		waitFor(() -> texts(rows).size() == 2);
		assertEquals(asList("Новый раздел", "Новая версия"), texts(rows));
		// Opening the dialog marks the news read, so the menu goes back to the plain item.
		assertTrue(showsEvent(main, ActionEvent.DEFAULT));

		shadowOf(main).clickMenuItem(R.id.menu_news_list);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(NewsViewerActivity.class.getName(), intent.getComponent().getClassName());
		// The news list is opened with Type 2, the same type as the news rows inserted above.
		assertEquals(2, intent.getIntExtra("Type", 0));
	}

	@Test
	public void errorsEndInEventLogUntilRead() throws Exception {
		// Every request is answered with an HTML page, so both sync tasks fail and each logs an
		// error.
		serve(query -> "<html><body><p>Сайт на обслуживании</p></body></html>");
		ActionInformer informer = ActionInformer.getInstance(app());
		MailboxActivity mailbox = Robolectric.buildActivity(MailboxActivity.class).setup().get();
		Commands.syncMailboxes(app());
		runServices();
		Commands.syncMailbox(app(), "inbox");
		runServices();
		assertEquals(TaskEvent.ERROR, informer.getLastTaskEvent());
		assertTrue(showsEvent(mailbox, ActionEvent.ERROR));

		shadowOf(mailbox).clickMenuItem(R.id.menu_messages_event);
		Intent intent = shadowOf(mailbox).getNextStartedActivity();
		NewsViewerActivity log = Robolectric.buildActivity(NewsViewerActivity.class, intent).setup().get();
		assertEquals("Журнал событий", log.getSupportActionBar().getTitle());
		waitFor(() -> texts(listOf(log)).size() == 2);
		List<String> rows = texts(listOf(log));
		// The log lists the newest entry first: the mailbox sync ran last and is row 0. The row
		// text doubles as the failure message.
		assertTrue(rows.get(0), rows.get(0).startsWith("[SyncMailboxTask] InvalidFeedException\nUnknown html response: <html>"));
		assertTrue(rows.get(1), rows.get(1).startsWith("[SyncMailboxesTask]"));
		// Viewing the log clears the error event from the menu.
		assertTrue(showsEvent(mailbox, ActionEvent.DEFAULT));
	}
}

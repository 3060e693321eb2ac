/*
 * Mail tests build on AppTestCase with helpers that read stored messages from DBAdapter, the
 * requests the site received, and the mailbox list, menu and action mode of running activities.
 * The menu and action-mode helpers reach the private ActionBarSherlock fields mSherlock, mMenu and
 * mActionMode by reflection through field, so they depend on those names.
 */
package ua.cv.westward.dvoffline.messages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

import ua.cv.westward.dvoffline.AppTestCase;
import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.messages.mailbox.MailboxActivity;

/** Mail tests: the stand-in with site/mail.xml, a logged-in user and helpers to read the screens. */
public abstract class MailTestCase extends AppTestCase {
	/**
	 * Declaration that served XML replies start with.
	 */
	protected static final String XML = "<?xml version=\"1.0\" encoding=\"windows-1251\"?>";

	@Override
	protected void login() throws Exception {
		// Starts the mail.xml site only when none is running yet, so a test may start it and
		// change its data before logging in.
		if (site == null)
			startSite("mail.xml");
		super.login();
	}

	/** Texts of the stored messages of a type, newest first. */
	protected static List<String> stored(int type) {
		List<String> list = new ArrayList<String>();
		// Collects column 4 of each row in the order the cursor returns them.
		DBAdapter.MessageCursorWrapper c = DBAdapter.getInstance(app()).getMessagesCursor(type, 0);
		while (c.moveToNext())
			list.add(c.getString(4));
		c.close();
		return list;
	}

	/** The stored inbox message with this site id. */
	protected static MailMessage message(int siteId) {
		// Matches column 1 against the site id over the whole inbox; the finally block closes the
		// cursor whether or not a row is found.
		DBAdapter.MessageCursorWrapper c = DBAdapter.getInstance(app()).getMessagesCursor(MessagesFeed.inbox.getType(), 0);
		try {
			while (c.moveToNext())
				if (c.getInt(1) == siteId)
					return new MailMessage(c);
			return null;
		} finally {
			c.close();
		}
	}

	/** Requests the stand-in has seen whose URI contains the text, from the API path on. */
	protected List<String> requests(String text) {
		List<String> list = new ArrayList<String>();
		for (String r : site.requests())
			if (r.contains(text))
				list.add(r.substring(r.indexOf("/smart/") + 7));
		return list;
	}

	protected static ListView mailList(Activity activity) {
		ListView lv = ((PullToRefreshListView) activity.findViewById(R.id.pull_to_refresh_listview))
				.getRefreshableView();
		// Robolectric lays out no list items by itself; populateItems creates the children the row
		// helpers read.
		shadowOf(lv).populateItems();
		return lv;
	}

	/** The rows the mailbox list shows. */
	protected static List<MessageHeadView> rowViews(Activity activity) {
		ListView lv = mailList(activity);
		List<MessageHeadView> list = new ArrayList<MessageHeadView>();
		// Only attached MessageHeadView children count, so other kinds of row are skipped.
		for (int i = 0; i < lv.getChildCount(); i++)
			if (lv.getChildAt(i) instanceof MessageHeadView)
				list.add((MessageHeadView) lv.getChildAt(i));
		return list;
	}

	/** The inbox screen, once its list has rows. */
	protected static MailboxActivity openMailbox() throws InterruptedException {
		MailboxActivity activity = Robolectric.buildActivity(MailboxActivity.class).setup().get();
		waitFor(() -> !rowViews(activity).isEmpty());
		return activity;
	}

	/** Subjects shown in the mailbox list. */
	protected static List<String> rows(Activity activity) {
		List<String> list = new ArrayList<String>();
		for (MessageHeadView v : rowViews(activity))
			list.add(v.getMessage().getText());
		return list;
	}

	/** Waits until the mailbox list shows these subjects (the list reloads on a thread of its own). */
	protected static void assertRows(Activity activity, List<String> subjects) throws InterruptedException {
		// Polls for up to 5000 ms, idling between 10 ms sleeps, then asserts once so a timeout
		// reports the last rows shown.
		long end = System.currentTimeMillis() + 5000;
		while (!rows(activity).equals(subjects) && System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(10);
		}
		assertEquals(subjects, rows(activity));
	}

	/** An item of the activity's options menu as the action bar holds it. */
	protected static MenuItem menuItem(SherlockFragmentActivity activity, int id) throws Exception {
		idle();
		// Idling first lets the menu be built before it is read from the object held in mSherlock.
		Object sherlock = field(SherlockFragmentActivity.class, "mSherlock").get(activity);
		Menu menu = (Menu) field(sherlock.getClass(), "mMenu").get(sherlock);
		return menu.findItem(id);
	}

	/** The action mode the activity has started, or null. */
	protected static ActionMode actionMode(SherlockFragmentActivity activity) throws Exception {
		Object sherlock = field(SherlockFragmentActivity.class, "mSherlock").get(activity);
		return (ActionMode) field(sherlock.getClass(), "mActionMode").get(sherlock);
	}

	/**
	 * Opens a declared, possibly private field for reflective get and set.
	 */
	protected static Field field(Class<?> cls, String name) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}

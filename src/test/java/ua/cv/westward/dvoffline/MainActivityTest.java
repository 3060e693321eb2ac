/*
 * Exercises the launcher screen and everything reachable from it. Each test builds MainActivity
 * anew, then acts through clicks, menu items or task events. It checks toasts, started activities
 * and the service command letters recorded since the last call to started(). The refresh test runs
 * against the test site and logs in through the Authorisation fragment. It then reads the counter
 * and date fields drawn inside the main buttons.
 */
package ua.cv.westward.dvoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Environment;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import ua.cv.westward.dvoffline.downloads.DownloadsActivity;
import ua.cv.westward.dvoffline.forum.ForumListActivity;
import ua.cv.westward.dvoffline.informer.TaskEvent;
import ua.cv.westward.dvoffline.informer.counter.CountersInformer;
import ua.cv.westward.dvoffline.messages.mailbox.MailboxActivity;
import ua.cv.westward.dvoffline.messages.news.NewsViewerActivity;
import ua.cv.westward.dvoffline.sections.SectionsActivity;
import ua.cv.westward.dvoffline.utils.UiUtils;

public class MainActivityTest extends ShellTestCase {

	@Test
	public void launcherActivityShowsItsThreeButtons() throws Exception {
		assertSame(DvApplication.class, RuntimeEnvironment.getApplication().getClass());
		// The launcher is found by resolving a MAIN/LAUNCHER intent for the package instead of
		// naming a class, so the manifest entry itself is under test.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();

		assertButton(activity.findViewById(R.id.btn_messages), "Сообщения");
		assertButton(activity.findViewById(R.id.btn_sections), "Разделы");
		assertButton(activity.findViewById(R.id.btn_forum), "Форум");
	}

	@Test
	public void resumeStartsTasksUnlessNoCardOrTaskRunning() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		main();
		// With storage removed, resume only shows the unavailable-card toast and starts no
		// service.
		assertEquals(text(R.string.msg_sdcard_unavailable), ShadowToast.getTextOfLatestToast());
		assertEquals("", started());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A START event marks a task as running, so resume starts nothing; after STOP the three
		// services start in the order C, N, D.
		event(TaskEvent.START);
		main();
		assertEquals("", started());

		event(TaskEvent.STOP);
		main();
		assertEquals("CND", started());
	}

	@Test
	public void spinnerShowsWhileTaskRuns() {
		MainActivity a = main();
		View spinner = a.getWindow().getDecorView()
				.findViewById(Resources.getSystem().getIdentifier("progress_circular", "id", "android"));
		event(TaskEvent.START);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		event(TaskEvent.STOP);
		assertNotEquals(View.VISIBLE, spinner.getVisibility());
	}

	@Test
	public void refreshSyncsMailAndNewsIntoCounters() throws Exception {
		startSite("shell.xml");
		// fresh() makes no periodic task due, so only the refresh starts services; TS_ARTICLES is
		// pinned so the sections date checked below has a known value.
		fresh();
		set("TS_ARTICLES", 1500000000000L);
		article(1, 0);
		MainActivity a = main();
		shadowOf(a).clickMenuItem(R.id.menu_refresh);
		runServices();
		// The first refresh stores two news rows (type 2), and the mail step then waits on the
		// login fragment.
		assertEquals(2, count("MESSAGES", "type=2"));

		View login = a.getSupportFragmentManager().findFragmentByTag("Authorisation").getView();
		((EditText) login.findViewById(R.id.login)).setText("tester");
		((EditText) login.findViewById(R.id.password)).setText("secret");
		login.findViewById(R.id.ok_btn).performClick();
		runServices();
		// After login the messages button shows 1(2); the sections counter shows 1, and one
		// article was inserted above.
		assertEquals("1(2)", field(a, R.id.btn_messages, R.id.counter));
		assertEquals("1", field(a, R.id.btn_sections, R.id.counter));
		shadowOf(a).clickMenuItem(R.id.menu_refresh);
		runServices();
		// The second refresh must leave a MAIL timestamp, whose formatted form the messages date
		// shows. The sections date still shows the pinned TS_ARTICLES value.
		String mailDate = UiUtils.formatDate(Preferences.getInstance(a).getTimestamp(Preferences.Timestamp.MAIL));
		assertNotNull(mailDate);
		assertEquals(mailDate, field(a, R.id.btn_messages, R.id.date));
		assertEquals(UiUtils.formatDate(1500000000000L), field(a, R.id.btn_sections, R.id.date));

		// Offline, refresh shows the no-connection toast and starts only N.
		network(-1);
		shadowOf(a).clickMenuItem(R.id.menu_refresh);
		assertEquals(text(R.string.msg_no_connection), ShadowToast.getTextOfLatestToast());
		assertEquals("N", started());
	}

	@Test
	public void buttonsAndMenuOpenTheirScreens() {
		MainActivity a = main();
		a.findViewById(R.id.btn_messages).performClick();
		assertStarted(a, MailboxActivity.class);
		a.findViewById(R.id.btn_sections).performClick();
		assertStarted(a, SectionsActivity.class);
		a.findViewById(R.id.btn_forum).performClick();
		assertStarted(a, ForumListActivity.class);

		// items and screens are parallel arrays; each menu item must start the activity at its
		// index.
		int[] items = { R.id.menu_messages_list, R.id.menu_downloads, R.id.menu_preferences, R.id.menu_about };
		Class<?>[] screens = { MailboxActivity.class, DownloadsActivity.class, PreferencesActivity.class,
				AboutActivity.class };
		for (int i = 0; i < items.length; i++) {
			shadowOf(a).clickMenuItem(items[i]);
			assertStarted(a, screens[i]);
		}
		shadowOf(a).clickMenuItem(R.id.menu_news_list);
		// News and the error log both open NewsViewerActivity; they differ only in the Title and
		// Type extras, 2 for news and 1 for events.
		assertList(assertStarted(a, NewsViewerActivity.class), R.string.news_title, 2);
		shadowOf(a).clickMenuItem(R.id.menu_error_log);
		assertList(assertStarted(a, NewsViewerActivity.class), R.string.events_title, 1);
	}

	@Test
	public void aboutShowsVersionAndLink() {
		AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The version line is the version title, a space, then 1.0.
		assertEquals(text(R.string.app_version_title) + " 1.0",
				((TextView) a.findViewById(R.id.version_text)).getText().toString());
		TextView link = (TextView) a.findViewById(R.id.about_link);
		assertTrue(link.getMovementMethod() instanceof LinkMovementMethod);
		// The movement method makes the link tappable; clicking its first URLSpan must start an
		// activity with the about link as data.
		URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class);
		spans[0].onClick(link);
		assertEquals("https://dimonvideo.ru/android/432",
				shadowOf(a).getNextStartedActivity().getData().toString());
	}

	@Test
	public void eventItemFollowsTheCounters() {
		MainActivity a = main();
		// A type-10 message with options 9 is added after the activity exists; after
		// CountersInformer.update() the event item must open the mailbox.
		row("MESSAGES", "type", 10, "options", 9, "text", "Письмо");
		CountersInformer.getInstance(a).update();
		shadowOf(a).clickMenuItem(R.id.menu_messages_event);
		assertStarted(a, MailboxActivity.class);
	}

	private MainActivity main() {
		// setup() runs the lifecycle through resume, so each call also runs the resume-time task
		// start that started() observes.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Reads a TextView nested inside a main-screen button, such as its counter or date.
	 */
	private static String field(Activity a, int button, int id) {
		return ((TextView) a.findViewById(button).findViewById(id)).getText().toString();
	}

	private static Intent assertStarted(Activity a, Class<?> cls) {
		// This consumes the next started-activity intent, so successive calls check successive
		// launches in order.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	private static void assertList(Intent i, int title, int type) {
		// Missing extras read as 0, which fails against the non-zero values expected here.
		assertEquals(title, i.getIntExtra("Title", 0));
		assertEquals(type, i.getIntExtra("Type", 0));
	}

	private static void assertButton(View button, String title) {
		// A button passes only if it is visible, has the given title and shows some icon drawable.
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals(title, ((TextView) button.findViewById(R.id.title)).getText().toString());
		assertNotNull(((ImageView) button.findViewById(R.id.icon)).getDrawable());
	}
}

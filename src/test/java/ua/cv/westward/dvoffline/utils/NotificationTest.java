/*
 * Checks the app's notices end to end and reads them back by id from Robolectric's shadow of the
 * NotificationManager. The first test runs the news update through the service and checks both the
 * news and the articles notices. It then turns article notices off and checks that a new article
 * posts nothing. The second test places a night window around the current time, then moves it, to
 * show that the tone is dropped at night while vibration is kept.
 */
package ua.cv.westward.dvoffline.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Test;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.ShellTestCase;
import ua.cv.westward.dvoffline.Tags;
import ua.cv.westward.dvoffline.informer.TaskEvent;
import ua.cv.westward.dvoffline.informer.counter.CountersInformer;
import ua.cv.westward.dvoffline.messages.news.NewsViewerActivity;
import ua.cv.westward.dvoffline.sections.SectionsActivity;
import ua.cv.westward.dvoffline.service.ServiceCommand;

public class NotificationTest extends ShellTestCase {

	@Test
	public void newNewsAndArticlesAreNotified() throws Exception {
		startSite("shell.xml");
		set("NOTE_NEWS_ENABLE", true, "NOTE_ARTICLES_ENABLE", true);
		article(1, 0);
		Commands.startService(app(), ServiceCommand.UPDATE_NEWS, null);
		runServices();
		// The news notice is expected under id 1 and the articles notice under id 4, each opening
		// its own activity; number is the count the notice carries: 2 for news and 1 for articles
		// here.
		assertNote(1, 2, R.string.note_new_news, NewsViewerActivity.class);
		assertNote(4, 1, R.string.note_new_articles, SectionsActivity.class);

		// cancelAll empties the shadow's list, so the size check at the end counts everything
		// posted after this point.
		manager().cancelAll();
		// This update runs while article notices are still on, so the final zero also proves that
		// a repeated count with nothing new posts no notice.
		CountersInformer.getInstance(app()).updateCounter(TaskEvent.UPDATE_ARTICLES);
		set("NOTE_ARTICLES_ENABLE", false);
		article(2, 0);
		CountersInformer.getInstance(app()).updateCounter(TaskEvent.UPDATE_ARTICLES);
		assertEquals(0, shadowOf(manager()).size());
	}

	/**
	 * The news sound setting is a plain content URI; only the night window differs between the two
	 * halves.
	 */
	@Test
	public void nightHoursSilenceTheTone() {
		set("NOTE_NEWS_ENABLE", true, "NOTE_NEWS_VIBRO", true, "NOTE_NEWS_TONE", "content://tone",
				"NIGHT_MODE", true, "NIGHT_START", time(-HOUR), "NIGHT_END", time(HOUR));
		row("MESSAGES", "type", 2, "options", 1, "text", "Новость");
		CountersInformer.getInstance(app()).updateCounter(TaskEvent.UPDATE_NEWS);
		// Reads whatever is posted under id 1; the second update posts under that same id, so the
		// second read sees the replacement.
		android.app.Notification note = shadowOf(manager()).getNotification(1);
		assertNull(note.sound);
		assertArrayEquals(Tags.VIBRO_PATTERN, note.vibrate);

		set("NIGHT_START", time(HOUR), "NIGHT_END", time(2 * HOUR));
		row("MESSAGES", "type", 2, "options", 1, "text", "Ещё новость");
		CountersInformer.getInstance(app()).updateCounter(TaskEvent.UPDATE_NEWS);
		assertEquals(Uri.parse("content://tone"), shadowOf(manager()).getNotification(1).sound);
	}

	/**
	 * Compares the notice's number, its text against the string resource, and the class name the
	 * PendingIntent's saved intent points to.
	 */
	private void assertNote(int id, int number, int text, Class<?> target) {
		android.app.Notification note = shadowOf(manager()).getNotification(id);
		assertEquals(number, note.number);
		assertEquals(text(text), shadowOf(note).getContentText().toString());
		assertEquals(target.getName(),
				shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	private NotificationManager manager() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Locale.US keeps the digits ASCII whatever the default locale is; the default time zone
	 * applies, and near midnight the window wraps, e.g. 23:30 with an hour's offset gives 22:30 to
	 * 00:30.
	 */
	private static String time(long offset) {
		return new SimpleDateFormat("HH:mm", Locale.US).format(System.currentTimeMillis() + offset);
	}
}

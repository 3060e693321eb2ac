/*
 * Drives the icon widget through a shadow widget host and checks what its counter shows and which
 * screen a tap opens. Rows inserted into ARTICLES and MESSAGES feed the counter. The
 * WIDGET_COUNTER and WIDGET_ONCLICK list preferences are changed on the settings screen. Each
 * change is awaited through the host's update count before the rendered widget view is read.
 */
package ua.cv.westward.dvoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.ListPreference;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

import host.WidgetHost;

import ua.cv.westward.dvoffline.forum.ForumListActivity;
import ua.cv.westward.dvoffline.messages.mailbox.MailboxActivity;
import ua.cv.westward.dvoffline.sections.SectionsActivity;

public class IconWidgetTest extends ShellTestCase {


	@Test
	public void systemUpdateShowsTheCurrentCount() {
		article(1, 0);
		article(2, 0);
		View widget = widget();
		// Both articles were inserted with options 0 and both are counted, so the text is 2.
		assertEquals("2", counter(widget).getText().toString());
		assertEquals(View.VISIBLE, counter(widget).getVisibility());
	}

	@Test
	public void settingsChooseTheCounterAndTheTapTarget() throws Exception {
		article(1, 0);
		article(2, 0);
		row("MESSAGES", "type", 10, "options", 1, "text", "Письмо");
		row("MESSAGES", "type", 10, "options", 0, "text", "Прочитано");
		View widget = widget();
		PreferencesActivity screen = Robolectric.buildActivity(PreferencesActivity.class).setup().get();

		choose(screen, "WIDGET_COUNTER", "PM");
		// Of the two type-10 MESSAGES rows, one with options 1 and one with options 0, the PM
		// counter shows 1.
		assertEquals("1", counter(widget).getText().toString());
		choose(screen, "WIDGET_COUNTER", "News");
		// No news rows exist, and with News chosen the counter is hidden rather than showing zero.
		assertEquals(View.GONE, counter(widget).getVisibility());

		String[] targets = { "Sections", "Forum", "PM", "Home" };
		Class<?>[] screens = { SectionsActivity.class, ForumListActivity.class, MailboxActivity.class,
				MainActivity.class };
		// targets and screens are parallel arrays: each tap must start the screen at the same
		// index, with LAUNCHED_BY_WIDGET set to true.
		for (int i = 0; i < targets.length; i++) {
			choose(screen, "WIDGET_ONCLICK", targets[i]);
			widget.performClick();
			Intent started = shadowOf(app()).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			assertTrue(started.getBooleanExtra("LAUNCHED_BY_WIDGET", false));
		}
	}

	private View widget() {
		ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app()));
		// Every call creates a new widget instance; idle() lets its first update render before the
		// view is fetched.
		int id = host.createWidget(IconWidget.class, R.layout.widget_icon2);
		idle();
		return host.getViewFor(id);
	}

	private static TextView counter(View widget) {
		return (TextView) widget.findViewById(R.id.widget_counter);
	}

	private static void choose(PreferencesActivity screen, String key, String value) throws Exception {
		// The update count is read before the change, so the wait below ends only after an update
		// that follows this setting; reading it afterwards could miss a quick redraw.
		final int updates = WidgetHost.sUpdates;
		((ListPreference) screen.findPreference(key)).setValue(value);
		waitFor(() -> WidgetHost.sUpdates > updates);
	}
}

/*
 * Tests the dialog the main activity shows on its first start, by clicking its check boxes and
 * buttons and then reading back the enabled sections and the preferences. OK with boxes ticked
 * enables sections and sets both network modes to "WiFi". OK with nothing ticked, or Cancel,
 * changes neither. A recreated activity must hold exactly one copy of the dialog.
 */
package ua.cv.westward.dvoffline.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import ua.cv.westward.dvoffline.MainActivity;
import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.ShellTestCase;
import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.types.Section;

public class WelcomeDialogTest extends ShellTestCase {

	@Test
	public void booksAndWifiEnableTheirSections() {
		FragmentManager fm = main();
		View v = fm.findFragmentByTag("WelcomeDialog").getView();
		v.findViewById(R.id.check_books).performClick();
		v.findViewById(R.id.check_wifi).performClick();
		v.findViewById(R.id.btn_ok).performClick();
		// Lets posted main-thread work finish before the database and preferences are read.
		idle();

		// enabled() leaves a space after every name; uploader is expected as well, though no box
		// here names it.
		assertEquals("books uploader ", enabled());
		assertEquals("WiFi", prefs().getString("NETWORK_AUTO", null));
		assertEquals("WiFi", prefs().getString("NETWORK_PM", null));
		assertNull(fm.findFragmentByTag("WelcomeDialog"));
		// A fresh activity no longer shows the dialog, so the OK click must have stored that it
		// was seen.
		assertNull(main().findFragmentByTag("WelcomeDialog"));
	}

	@Test
	public void noBoxOrCancelChangesNothing() {
		String before = enabled();
		FragmentManager fm = main();
		fm.findFragmentByTag("WelcomeDialog").getView().findViewById(R.id.btn_ok).performClick();
		// The default of true makes a missing key fail; the contains check later also shows that
		// OK without the Wi-Fi box writes no NETWORK_AUTO.
		assertFalse(prefs().getBoolean("FLAG_WELCOME", true));

		new WelcomeDialog().show(fm, "WelcomeDialog");
		// show() only commits a transaction, so without this flush the tag lookup would find no
		// fragment yet.
		fm.executePendingTransactions();
		View v = fm.findFragmentByTag("WelcomeDialog").getView();
		v.findViewById(R.id.check_music).performClick();
		v.findViewById(R.id.check_wifi).performClick();
		v.findViewById(R.id.btn_cancel).performClick();
		assertEquals(before, enabled());
		assertFalse(prefs().contains("NETWORK_AUTO"));
	}

	@Test
	public void aTurnedScreenKeepsOneDialog() {
		// recreate() replaces the activity as a screen turn would, while the fragment manager
		// keeps restored fragments.
		FragmentManager fm = Robolectric.buildActivity(MainActivity.class).setup().recreate().get()
				.getSupportFragmentManager();
		int dialogs = 0;
		for (Fragment f : fm.getFragments())
			if (f != null && "WelcomeDialog".equals(f.getTag()))
				dialogs++;
		assertEquals(1, dialogs);
	}

	private FragmentManager main() {
		return Robolectric.buildActivity(MainActivity.class).setup().get().getSupportFragmentManager();
	}

	/**
	 * Joins the names of the enabled sections in the order the database returns them, e.g. "books
	 * uploader ".
	 */
	private String enabled() {
		StringBuilder sb = new StringBuilder();
		for (Section s : DBAdapter.getInstance(app()).getSectionsList(0)) {
			if (s.getOption(Section.FLAG_SECTION_ENABLED))
				sb.append(s.getName()).append(' ');
		}
		return sb.toString();
	}
}

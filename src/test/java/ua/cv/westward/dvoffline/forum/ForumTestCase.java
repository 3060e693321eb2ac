/*
 * Forum tests share two list helpers: row scans only the ListView's attached children for an exact
 * title match, and click waits for that row, then fires the list's item click on it.
 */
package ua.cv.westward.dvoffline.forum;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ua.cv.westward.dvoffline.AppTestCase;
import ua.cv.westward.dvoffline.R;

/** Helpers of the forum tests: rows of a list. */
abstract class ForumTestCase extends AppTestCase {

	/** The shown row whose title is the text, or null. */
	protected static View row(ListView lv, String title) {
		idle();
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView tv = (TextView) lv.getChildAt(i).findViewById(R.id.title);
			if (tv != null && tv.getText().toString().equals(title))
				return lv.getChildAt(i);
		}
		return null;
	}

	protected static void click(ListView lv, String title) throws InterruptedException {
		waitFor(() -> row(lv, title) != null);
		View row = row(lv, title);
		// Children are views, so the adapter position and item id are looked up from the row
		// before clicking.
		int position = lv.getPositionForView(row);
		lv.performItemClick(row, position, lv.getItemIdAtPosition(position));
		idle();
	}

}

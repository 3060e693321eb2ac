/*
 * Declares an activity that adds nothing to its base activity.
 */
package ua.cv.westward.dvoffline.sections;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class BlogsActivity extends SherlockFragmentActivity {

	// TODO: реализовать

}

/*
 * Reads the user's choice of what the viewer does after a deletion or a sent reply, once, when the
 * object is constructed.
 */
package ua.cv.westward.dvoffline.messages.viewer;

import android.content.Context;
import android.content.SharedPreferences;

import ua.cv.westward.dvoffline.Preferences;

public class MailViewerOptions {
	
	private static final String KEY_PM_DEL_MOVE = "PM_DEL_MOVE";
	public static enum AutoMoveAction { Next, Prev, List		}
	
	private AutoMoveAction mAutoMoveAction;
	
	public MailViewerOptions(Context context) {
		SharedPreferences prefs = Preferences.getInstance(context).getSharedPreferences();
		
		try {
			// A missing key gives Next. A stored string that matches no constant makes valueOf
			// throw, and the catch also falls back to Next.
			mAutoMoveAction = AutoMoveAction.valueOf(prefs.getString(KEY_PM_DEL_MOVE, AutoMoveAction.Next.name()));
		}
		catch (Exception e) {
			mAutoMoveAction = AutoMoveAction.Next;
		}
	}
	
	public AutoMoveAction getMoveAction() {
		return mAutoMoveAction;
	}
	
}

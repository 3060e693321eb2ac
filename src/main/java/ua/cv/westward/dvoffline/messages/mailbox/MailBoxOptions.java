/*
 * Reads the auto-open-by-notification preference once, at construction, defaulting to false. Later
 * changes to the preference are not seen by an existing instance.
 */
package ua.cv.westward.dvoffline.messages.mailbox;

import android.content.Context;

import ua.cv.westward.dvoffline.Preferences;

public class MailBoxOptions {
    private static final String KEY_PM_NOTE_AUTOOPEN = "PM_NOTE_AUTOOPEN";

    private final boolean mAutoOpenByNotification;

    public MailBoxOptions(Context context) {
        mAutoOpenByNotification = Preferences.getInstance(context).getSharedPreferences().getBoolean(
                KEY_PM_NOTE_AUTOOPEN, false);
    }

    public boolean isAutoOpenByNotification() {
        return mAutoOpenByNotification;
    }
}

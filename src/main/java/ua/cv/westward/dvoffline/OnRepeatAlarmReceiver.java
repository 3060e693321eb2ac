/*
 * Handles alarm broadcasts, where the Type extra names the alarm. ARTICLES starts a section
 * refresh and MAIL a mailbox sync through the service, each only if Preferences allows it. Every
 * broadcast then restarts the periodic tasks.
 */
package ua.cv.westward.dvoffline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ua.cv.westward.dvoffline.helper.TaskHelper;
import ua.cv.westward.dvoffline.service.ServiceCommand;
import ua.cv.westward.dvoffline.utils.AlarmsUtils;
import ua.cv.westward.dvoffline.utils.Commands;

public class OnRepeatAlarmReceiver extends BroadcastReceiver {
	public static final String TAG_TYPE = "Type";

	@Override
	public void onReceive(Context context, Intent intent) {
		Preferences prefs = Preferences.getInstance(context);
		
		// A missing or unknown Type runs no command but still reaches startPeriodicTasks.
		String type = intent.getStringExtra(TAG_TYPE);
		if (AlarmsUtils.Alarm.ARTICLES.name().equals(type)) {
			if (prefs.canLoadArticles()) {
				Commands.startService(context, ServiceCommand.REFRESH_SECTIONS, null);
			}
		} else if (AlarmsUtils.Alarm.MAIL.name().equals(type)) {
			if (prefs.canSyncMail()) {
				Commands.startService(context, ServiceCommand.SYNC_MAILBOXES, null);
			}
		}
		TaskHelper helper = new TaskHelper(context);
		helper.startPeriodicTasks();
	}
}

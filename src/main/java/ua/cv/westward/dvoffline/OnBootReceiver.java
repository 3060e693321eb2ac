/*
 * On each broadcast it receives, re-arms the article and mail alarms from the intervals stored in
 * Preferences. An interval of zero or less leaves that alarm alone.
 */
package ua.cv.westward.dvoffline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ua.cv.westward.dvoffline.utils.AlarmsUtils;

public class OnBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Preferences prefs = Preferences.getInstance(context);
		long interval = prefs.getUpdateArticlesInterval();
		if (interval > 0) {
			AlarmsUtils.updateAlarm(context, AlarmsUtils.Alarm.ARTICLES, interval);
		}
		interval = prefs.getUpdateMailInterval();
		if (interval > 0) {
			AlarmsUtils.updateAlarm(context, AlarmsUtils.Alarm.MAIL, interval);
		}
	}

}

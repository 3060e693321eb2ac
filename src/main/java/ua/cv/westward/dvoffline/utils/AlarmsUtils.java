/*
 * Schedules or cancels a repeating wake-up broadcast to OnRepeatAlarmReceiver for each Alarm kind.
 * Each kind gets its own PendingIntent because its id is the request code, and the receiver learns
 * the kind from the "Type" extra, which holds the constant name.
 */
package ua.cv.westward.dvoffline.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import ua.cv.westward.dvoffline.OnRepeatAlarmReceiver;
import ua.cv.westward.dvoffline.R;

public class AlarmsUtils {

	public enum Alarm {
		ARTICLES(0, R.string.msg_auto_reload_articles_on, R.string.msg_auto_reload_articles_off), 
		MAIL(1, R.string.msg_auto_reload_on, R.string.msg_auto_reloads_off);
		
		private final int id;
		private final int messageOn;
		private final int messageOff;
		
		private Alarm(int id, int msgOn, int msgOff) {
			this.id = id;
			this.messageOn = msgOn;
			this.messageOff = msgOff;
		}
		
		public int getId() {
			return id;
		}
		
		public int getMessageAlarmsOn() {
			return messageOn;
		}
		
		public int getMessageAlarmsOff() {
			return messageOff;
		}
	}
	
	public static void updateAlarm(Context ctx, Alarm alarm, long interval) {
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(ctx, OnRepeatAlarmReceiver.class);
		i.setAction("foo");
		i.putExtra("Type", alarm.name());
	
		// Using the alarm id as the request code keeps ARTICLES and MAIL apart.
		// FLAG_CANCEL_CURRENT drops any earlier PendingIntent for that kind, so the new extras
		// apply.
		PendingIntent pi = PendingIntent.getBroadcast(ctx, alarm.getId(), i, PendingIntent.FLAG_CANCEL_CURRENT);
		// A positive interval (ms) first fires 180000 ms (3*60*1000) after now on the elapsed
		// clock and wakes the device. Zero or a negative interval cancels that kind's alarm.
		if (interval > 0) { // run repeating after 3 minutes
			am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,  
	                SystemClock.elapsedRealtime() + 3*60*1000, 
					interval, pi ); 
		} else {
			am.cancel(pi);
		}	
	}
}

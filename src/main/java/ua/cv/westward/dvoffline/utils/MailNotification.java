/*
 * Builds and posts the mail notification using one NotificationCompat builder per instance. The
 * constructor fixes the icon, auto-cancel, title and a tap intent to the MAIL target activity.
 * Each show call then fills in ticker, text, count, optional sound and vibration and inbox-style
 * lines before posting under the MAIL id, so a new post replaces the old one. Nothing is posted
 * when MAIL notifications are disabled in Preferences. Settings made by one show call stay on the
 * shared builder for later calls on the same instance.
 */
package ua.cv.westward.dvoffline.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import ua.cv.westward.dvoffline.ActionActivity;
import ua.cv.westward.dvoffline.Preferences;
import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.Tags;
import ua.cv.westward.dvoffline.messages.MailMessage;
import ua.cv.westward.dvoffline.messages.MessagesViewOptions;

public class MailNotification {
	private final Notification mNotification;
	private final Preferences mPrefs;
	private final Context mAppContext; 
	private final NotificationCompat.Builder mBuilder;
	
	public MailNotification(Context context) {
		mNotification = Notification.MAIL;
		// The application context is kept so the instance holds no reference to an activity. It
		// supplies strings and the notification service.
		mAppContext = context.getApplicationContext();
		mPrefs = Preferences.getInstance(context);
		mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setSmallIcon(mNotification.getIconId())
			.setAutoCancel(true)
			.setWhen(System.currentTimeMillis())
			.setContentTitle("DV Offline");
						
		// Creates an Intent for the Activity
		Intent notificationIntent = new Intent(context, mNotification.getTargetClass());
		// Marks the launch so the target activity can tell it came from the notification.
		// FLAG_UPDATE_CURRENT refreshes this extra on an existing PendingIntent.
		notificationIntent.putExtra("LAUNCHED_BY_NOTIFICATION", true);
		
		// Creates the PendingIntent
		PendingIntent contentIntent =
		        PendingIntent.getActivity(
		        context,
		        0,
		        notificationIntent,
		        PendingIntent.FLAG_UPDATE_CURRENT
		);
		
		// Puts the PendingIntent into the notification builder
		mBuilder.setContentIntent(contentIntent);	
	}
	
	/**
	 * A count of zero or less leaves the badge number as it was.
	 */
	public void setCount(int count) {
		if (count > 0) {
			mBuilder.setNumber(count);
		}
	}
	
	/**
	 * Sound and vibration both depend on user preferences, and both are skipped when show is
	 * called as silent.
	 */
	public void setRingtone() {
		Uri tone = mPrefs.getNotificationSound(mNotification);
		if (tone != null) {
			mBuilder.setSound(tone);
		}
		if (mPrefs.isNotificationVibro(mNotification)) {
			mBuilder.setVibrate(Tags.VIBRO_PATTERN);					
		}
	}

	public void show(List<String> msgs, boolean silent) {
		if (mPrefs.isNotificationEnabled(mNotification)) {
			String message = getString(mNotification.getTickerId());
			mBuilder.setTicker(message);
			mBuilder.setContentText(message);
			// The number shown is the list size, and each string becomes one inbox line.
			setCount(msgs.size());
			if (!silent) {
				setRingtone();
			}
			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
			inboxStyle.setBigContentTitle(message);
			for (int i = 0; i < msgs.size(); i ++) {
				inboxStyle.addLine(msgs.get(i));
			}
			mBuilder.setStyle(inboxStyle);
			internalShow();
		}		
	}

	public void show(MailMessage msg, boolean silent) {
		if (mPrefs.isNotificationEnabled(mNotification)) {
			String message = getString(mNotification.getTickerId());
			mBuilder.setTicker(message);
			mBuilder.setContentText(message);
			setCount(1);
			if (!silent) {
				setRingtone();
			}
			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
			inboxStyle.setBigContentTitle(message);
			// The expanded view shows a sender line, then the message's text, then its body read
			// from the saved HTML file.
			inboxStyle.addLine(getString(R.string.note_from) + msg.getAuthor());
			inboxStyle.addLine(msg.getText());
			inboxStyle.addLine(getMessageBody(msg));
			mBuilder.setStyle(inboxStyle);
			
			// Delete message
			Intent delIntent = new Intent(mAppContext, ActionActivity.class);
			delIntent.putExtra("Api.Cmd", "Msg.Delete");
			delIntent.putExtra("Msg", msg);
			delIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Request codes 1 and 2 keep the delete and reply PendingIntents apart, since both
			// target ActionActivity and extras alone don't distinguish them. FLAG_UPDATE_CURRENT
			// puts this message into them.
			mBuilder.addAction(R.drawable.ic_notify_delete, getString(R.string.note_delete), 
					PendingIntent.getActivity(mAppContext, 1, delIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			
			// Reply 
			Intent replyIntent = new Intent(mAppContext, ActionActivity.class);
			replyIntent.putExtra("Api.Cmd", "Msg.Reply");
			replyIntent.putExtra("Msg", msg);
			replyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mBuilder.addAction(R.drawable.ic_notify_reply, getString(R.string.note_reply), 
					PendingIntent.getActivity(mAppContext, 2, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			
			internalShow();
		}		
	}

	private String getString(int resId) {
		return mAppContext.getString(resId);
	}
	
	/**
	 * Parses the saved HTML copy as UTF-8 and returns the body's plain text. Any IOException, such
	 * as a missing file, gives an empty string.
	 */
	private String getMessageBody(MailMessage message) {
		String s = "";
		try {
			MessagesViewOptions options = mPrefs.getMessagesViewOptions();
			String fname = options.getHtmlFilename(message);
			Document doc = Jsoup.parse(new File(fname), "UTF-8");
			Element body = doc.body();
			s = body.text();
		} catch (IOException e) {
		}
		return s;
	}
	
	private void internalShow() {
		NotificationManager nm = (NotificationManager) mAppContext.
				getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(mNotification.getId(), mBuilder.build());		
	}
}

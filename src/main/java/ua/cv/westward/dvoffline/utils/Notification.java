/*
 * Lists the app's notification kinds, each with a notification id, a ticker string, a small icon
 * and the activity a tap opens. Preference keys are built from the constant name; for example,
 * MAIL gives "NOTE_MAIL_ENABLE", "NOTE_MAIL_VIBRO" and "NOTE_MAIL_TONE". The general show
 * overloads and cancel act only when the kind is enabled in Preferences, while the download
 * methods post regardless. Every post goes through NotificationManager.notify with the kind's id,
 * so a new post replaces the one already shown under that id.
 */
package ua.cv.westward.dvoffline.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import ua.cv.westward.dvoffline.Preferences;
import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.Tags;
import ua.cv.westward.dvoffline.downloads.DownloadsActivity;
import ua.cv.westward.dvoffline.forum.ForumListActivity;
import ua.cv.westward.dvoffline.messages.mailbox.MailboxActivity;
import ua.cv.westward.dvoffline.messages.news.NewsViewerActivity;
import ua.cv.westward.dvoffline.sections.SectionsActivity;

public enum Notification {
	NEWS(1, R.string.note_new_news, R.drawable.ic_notify_all, NewsViewerActivity.class), 
	MAIL(2, R.string.note_new_mail, R.drawable.ic_notify_mail, MailboxActivity.class), 
	/**
	 * FORUM's ticker id is 0, so only the show overload that takes the message text avoids a
	 * string lookup with id 0.
	 */
	FORUM(3, 0, R.drawable.ic_notify_all, ForumListActivity.class), 
	ARTICLES(4, R.string.note_new_articles, R.drawable.ic_notify_all, SectionsActivity.class), 
	/**
	 * The three download kinds share id 5, so start, done and error replace one another in a
	 * single status-bar slot.
	 */
	LOAD_START(5, R.string.note_file_start, R.drawable.ic_notify_file_load, DownloadsActivity.class), 
	LOAD_DONE(5, R.string.note_file_finish, R.drawable.ic_notify_file_done, DownloadsActivity.class), 
	LOAD_ERROR(5, R.string.note_file_error, R.drawable.ic_notify_file_error, DownloadsActivity.class); 
	
	private final int mNotificationId;
	private final int mTickerId;
	private final int mIconId;
	private final Class<?> mClass;
	
	private Notification(int id, final int ticker, int icon, Class<?> cls) {
		mNotificationId = id;
		mTickerId = ticker;
		mIconId = icon;
		mClass = cls;
	}

	public String getEnabledKey() {
		return "NOTE_" + name() + "_ENABLE";
	}

	public String getVibroKey() {
		return "NOTE_" + name() + "_VIBRO";
	}

	public String getToneKey() {
		return "NOTE_" + name() + "_TONE";
	}

	public int getId() {
		return mNotificationId;
	}
	
	public int getTickerId() {
		return mTickerId;
	}
	
	public int getIconId() {
		return mIconId;
	}
	
	public Class<?> getTargetClass() {
		return mClass;
	}
	
	/**
	 * Shows the ticker text with no badge number and with sound allowed.
	 */
	public void show(Context context) {
		show(context, context.getString(getTickerId()), 0, false);
	}

	public void show(Context context, int count, boolean silent) {
		show(context, context.getString(getTickerId()), count, silent);
	}
	
	/**
	 * Vibration follows its preference even when silent is true; silent suppresses only the tone.
	 * A count of zero or less shows no number. The tap intent uses request code 0 and flags 0, so
	 * an existing matching PendingIntent is reused unchanged.
	 */
	public void show(Context context, String message, int count, boolean silent) {
		Preferences prefs = Preferences.getInstance(context);
		if (prefs.isNotificationEnabled(this)) {
			NotificationCompat.Builder builder =
					new NotificationCompat.Builder(context);
			builder.setSmallIcon(getIconId())
				.setTicker(message)
				.setAutoCancel(true)
				.setWhen(System.currentTimeMillis())
				.setContentTitle("DVOffline")
				.setContentText(message);
			if (prefs.isNotificationVibro(this)) {
				builder.setVibrate(Tags.VIBRO_PATTERN);					
			}
			if (count > 0) {
				builder.setNumber(count);
			}
			
			// Creates an Intent for the Activity
			Intent notificationIntent = new Intent(context, this.getTargetClass());

			// Creates the PendingIntent
			PendingIntent contentIntent =
			        PendingIntent.getActivity(
			        context,
			        0,
			        notificationIntent,
			        0);

			// Puts the PendingIntent into the notification builder
			builder.setContentIntent(contentIntent);			
			if (!silent) {
				Uri tone = prefs.getNotificationSound(this);
				if (tone != null) {
					builder.setSound(tone);
				}
			}
			showNotification(context, builder);
		}
	}
	
	/**
	 * Posted as ongoing, so the user can't swipe it away until a later post under the same id
	 * replaces it. The ticker string is fixed but the icon comes from the constant this is called
	 * on. The text is the start string followed directly by the file name; a path without '/'
	 * makes getFileName return null, which prints as "null".
	 */
	public void showDownloadStart(Context context, String fpath) {
		String message = context.getString(R.string.note_file_start);
		String fname = FileUtils.getFileName(fpath);
		
		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context);
		builder.setSmallIcon(getIconId())
			.setTicker(context.getString(R.string.note_file_start))
			.setAutoCancel(true)
			.setWhen(System.currentTimeMillis())
			.setOngoing(true)
			.setContentTitle("DVOffline")
			.setContentText(message + fname);
		// Creates an Intent for the Activity
		Intent notificationIntent = new Intent(context, this.getTargetClass());

		// Creates the PendingIntent
		PendingIntent contentIntent =
		        PendingIntent.getActivity(
		        context,
		        0,
		        notificationIntent,
		        0);

		// Puts the PendingIntent into the notification builder
		builder.setContentIntent(contentIntent);			
		showNotification(context, builder);
	}
	
	/**
	 * Tapping opens the downloaded file itself through FileUtils.getFileOpenIntent rather than the
	 * target activity. This post is not ongoing, so under the shared id 5 it replaces the ongoing
	 * start notification.
	 */
	public void showDownloadDone(Context context, String fpath) {
		String message = context.getString(R.string.note_file_finish);
		String fname = FileUtils.getFileName(fpath);
		
		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context);
		builder.setSmallIcon(getIconId())
			.setTicker(context.getString(R.string.note_file_finish))
			.setAutoCancel(true)
			.setWhen(System.currentTimeMillis())
			.setContentTitle("DVOffline")
			.setContentText(message + ": " + fname);
		
		// Creates an Intent for the Activity
		Intent notificationIntent = FileUtils.getFileOpenIntent(fpath);

		// Creates the PendingIntent
		PendingIntent contentIntent =
		        PendingIntent.getActivity(
		        context,
		        0,
		        notificationIntent,
		        0);

		// Puts the PendingIntent into the notification builder
		builder.setContentIntent(contentIntent);			
		showNotification(context, builder);
	}
	
	/**
	 * The caller's msg is shown as the content text, while the ticker is the fixed error string.
	 */
	public void showDownloadError(Context context, String msg) {
		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context);
		builder.setSmallIcon(getIconId())
			.setTicker(context.getString(R.string.note_file_error))
			.setAutoCancel(true)
			.setWhen(System.currentTimeMillis())
			.setContentTitle("DVOffline")
			.setContentText(msg);
		
		// Creates an Intent for the Activity
		Intent notificationIntent = new Intent(context, this.getTargetClass());

		// Creates the PendingIntent
		PendingIntent contentIntent =
		        PendingIntent.getActivity(
		        context,
		        0,
		        notificationIntent,
		        0);

		// Puts the PendingIntent into the notification builder
		builder.setContentIntent(contentIntent);			
		showNotification(context, builder);
	}
	
	/**
	 * Cancels only while the kind is enabled, so a notification posted before the kind was
	 * disabled stays up.
	 */
	public void cancel(Context context) {
		Preferences prefs = Preferences.getInstance(context);
		if (prefs.isNotificationEnabled(this)) {
			NotificationManager nm = (NotificationManager) context.
					getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(getId());
		}		
	}
	
	private void showNotification(Context context, NotificationCompat.Builder builder) {
		NotificationManager nm = (NotificationManager) context.
				getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(getId(), builder.build());		
	}
}

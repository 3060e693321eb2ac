/*
 * Holds the app's event state in one instance per process. The receiver turns each "Event" extra
 * into a TaskEvent with valueOf, and onTaskEvent updates the state and notifies the observers with
 * that event. setData, called on every recount, replaces the counters and chooses the action
 * event. The accessors are synchronized, so background recounts and main-thread readers see whole
 * updates.
 */
package ua.cv.westward.dvoffline.informer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Observable;

import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.informer.counter.CountersData;
import ua.cv.westward.dvoffline.messages.ErrorMessage;

/**
 * Receives the "TaskEvent" broadcasts of the background tasks and passes each TaskEvent to its
 * observers. It keeps the last event with its message, the message counters and the action event
 * that follows from them.
 */
public class ActionInformer extends Observable {
	private static ActionInformer mInstance = null;

	private final Context mContext;
	private TaskEvent mLastTaskEvent = null;
	private String mExtraMessage = null;
	private CountersData mData;
	/**
	 * Raised by each setData, so a reader that keeps the last version it saw can tell when the
	 * counters are new. It is already 1 once the constructor has counted.
	 */
	private long mDataVersion = 0;
	private ActionEvent mActionEvent = ActionEvent.DEFAULT;
	private int mFlags = 0;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Local broadcasts arrive on the main thread, so observers are called there.
			TaskEvent event = TaskEvent.valueOf(intent.getStringExtra("Event"));
			onTaskEvent(event, intent.getStringExtra("Message"));
		}
	};

	private ActionInformer(Context context) {
		// The application context keeps the singleton from holding an activity.
		mContext = context.getApplicationContext();
		// Counts once on the calling thread, so mData is never null for the getters below.
		setData(new CountersData(DBAdapter.getInstance(mContext)));
		LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver,
				new IntentFilter("TaskEvent"));
	}

	public static synchronized ActionInformer getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ActionInformer(context);
		}
		return mInstance;
	}

	private void onTaskEvent(TaskEvent event, String msg) {
		// Only the assignments are locked, so no lock is held during the database write or while
		// the observers run.
		synchronized (this) {
			mLastTaskEvent = event;
			mExtraMessage = msg;
		}
		if (event == TaskEvent.ERROR) {
			// Stored in the event log as an unread error.
			DBAdapter.getInstance(mContext).insertMessage(new ErrorMessage(msg));
			synchronized (this) {
				// Set at once, before any recount has counted the stored error.
				mActionEvent = ActionEvent.ERROR;
			}
		} else if (event == TaskEvent.UPDATE_MAIL) {
			setFlag(1, true);
		}
		setChanged();
		notifyObservers(event);
	}

	/**
	 * Null before the first event.
	 */
	public synchronized TaskEvent getLastTaskEvent() {
		return mLastTaskEvent;
	}

	/**
	 * The "Message" of the last event; may be null.
	 */
	public synchronized String getExtraMessage() {
		return mExtraMessage;
	}

	/**
	 * Stores new counters; called by CountersInformer after each recount. The data version changes
	 * and the action event follows the counters: errors first, then new mail, then news.
	 */
	public synchronized void setData(CountersData data) {
		mData = data;
		mDataVersion++;
		// Example: 0 unread errors, 2 new mail and 5 unread news give UNREAD_MAIL. News wins only
		// when both counts before it are 0.
		if (data.unreadErrors > 0) {
			mActionEvent = ActionEvent.ERROR;
		} else if (data.newMessages > 0) {
			mActionEvent = ActionEvent.UNREAD_MAIL;
		} else if (data.unreadNews > 0) {
			mActionEvent = ActionEvent.UNREAD_NEWS;
		} else {
			mActionEvent = ActionEvent.DEFAULT;
		}
	}

	public synchronized CountersData getData() {
		return mData;
	}

	public synchronized long getDataVersion() {
		return mDataVersion;
	}

	public synchronized ActionEvent getActionEvent() {
		return mActionEvent;
	}

	/**
	 * Flag 1 is set by each UPDATE_MAIL event and cleared by the mailbox screen.
	 */
	public synchronized boolean getFlag(int flag) {
		return (mFlags & flag) != 0;
	}

	public synchronized void setFlag(int flag, boolean value) {
		if (value) {
			mFlags |= flag;
		} else {
			mFlags &= ~flag;
		}
	}

	public synchronized int getTotalMessagesCount() {
		return mData.totalMessages;
	}

	/**
	 * True when the inbox holds messages marked as new (option 8).
	 */
	public synchronized boolean hasNewMessages() {
		return mData.newMessages > 0;
	}
}

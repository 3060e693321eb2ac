/*
 * Base for background jobs that report their progress by local broadcast. A caller runs a task
 * through one of two execute overloads, each of which calls the matching performTask hook and
 * hands any exception to handleException. A failure therefore returns false or null and sends an
 * event instead of throwing. Subclasses override whichever performTask form they need, and the
 * defaults do nothing. Each event goes out as a "TaskEvent" intent that carries the event name and
 * an optional message.
 */
package ua.cv.westward.dvoffline.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import ua.cv.westward.dvoffline.Preferences;
import ua.cv.westward.dvoffline.informer.TaskEvent;
import ua.cv.westward.dvoffline.types.AuthorisationException;
import ua.cv.westward.dvoffline.types.IPLockException;
import ua.cv.westward.dvoffline.utils.Utils;

public class AbstractServiceTask {
	private final Context mContext;
	
	public AbstractServiceTask(Context context) {
		// Keeps the application context so a task holds no Activity.
		mContext = context.getApplicationContext();
	}
	
	public boolean execute(Bundle savedState) {
		boolean success = false;
		
        try {
            performTask(savedState);
            // Reached only when performTask returns without throwing.
            success = true;
        } catch (Exception e) {
            handleException(e);
        }

        return success;
	}


	public Object execute(Object... args) {
		Object result = null;
		
        try {
            result = performTask(args);
        } catch (Exception e) {
            handleException(e);
        }

        return result;
	}
	
	protected void performTask(Bundle savedState) throws Exception {
		
	}
	
	protected Object performTask(Object... args) throws Exception {
		return null;
	}
	
	public void requestStop() {
		
	}
	
	protected void handleException(Exception e) {
		// An authorisation failure becomes an AUTH event. An IP lock failure sends ERROR and also
		// sets delayed mail update in Preferences. Other exceptions get a message from
		// Utils.buildErrorMessage, which is passed the stack-trace preference.
		if (e instanceof AuthorisationException) {
			sendMessage(TaskEvent.AUTH, e.getMessage());
		} else if (e instanceof IPLockException) {
			sendMessage(TaskEvent.ERROR, e.getMessage());
			final Preferences prefs = Preferences.getInstance(mContext);
			prefs.setDelayedUpdateMail(true);
		} else if (e instanceof Exception) {
			final boolean traceLog = Preferences.getInstance(mContext).hasStackTraceLog();
			sendMessage(TaskEvent.ERROR, Utils.buildErrorMessage(getClass().getSimpleName(), traceLog, e));
		} else {
			final boolean traceLog = Preferences.getInstance(mContext).hasStackTraceLog();
			Exception se = new Exception(e.getMessage());
			sendMessage(TaskEvent.ERROR, Utils.buildErrorMessage(getClass().getSimpleName(), traceLog, se));
		}
	}
	
	protected Context getContext() {
		return mContext;
	}
	
	protected String getString(int resid) {
		return mContext.getString(resid);
	}
	
	protected void sendMessage(TaskEvent event) {
		sendMessage(event, null);
	}
	
	
	protected void sendMessage(TaskEvent event, String msg) {
		final Intent i = new Intent("TaskEvent");
		// Receivers read the event by its enum name; the message is null when the one-argument
		// overload is used.
		i.putExtra("Event", event.name());
		i.putExtra("Message", msg);
		
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
	}
}

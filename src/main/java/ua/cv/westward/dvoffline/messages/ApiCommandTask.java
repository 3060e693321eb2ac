/*
 * Runs a mailbox command in the background and then re-syncs. The params are the mailbox name or
 * "all", the command, and null, one MailMessage or a list of them. The command is sent once per
 * message with its site id, or once with id 0 when there is no message. Failures become
 * "TaskEvent" broadcasts instead of exceptions.
 */
package ua.cv.westward.dvoffline.messages;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;

import ua.cv.westward.dvoffline.Preferences;
import ua.cv.westward.dvoffline.helper.ApiCommandHelper;
import ua.cv.westward.dvoffline.informer.TaskEvent;
import ua.cv.westward.dvoffline.types.AuthorisationException;
import ua.cv.westward.dvoffline.utils.Commands;
import ua.cv.westward.dvoffline.utils.Utils;

public class ApiCommandTask extends AsyncTask<Object, Void, Void> {
	private final Context mContext;
	
	public ApiCommandTask(Context context) {
		mContext = context.getApplicationContext();
	}
	
	@Override
	protected Void doInBackground(Object... params) {
		String mailbox = (String) params[0];
		String cmd = (String) params[1];
		// null, a single MailMessage or a list of them
		Object m = params[2];
		
		try {
			if (m == null) {
				(new ApiCommandHelper(mContext)).sendCommand(cmd, 0);
			} else if (m instanceof List<?>) {
				List<MailMessage> messages = (List<MailMessage>) m;
				ApiCommandHelper helper = new ApiCommandHelper(mContext);

				// The first failing message stops the loop, so later messages are not sent and no
				// sync runs.
				for (MailMessage pm : messages)
					helper.sendCommand(cmd, pm.getSiteId());
			} else if (m instanceof MailMessage) {
				MailMessage msg = (MailMessage) m;
				ApiCommandHelper helper = new ApiCommandHelper(mContext);
				helper.sendCommand(cmd, msg.getSiteId());
			} else {
				// Caught by the generic handler below, so an unsupported argument is reported as
				// an ERROR event.
				throw new IllegalArgumentException("Incorrect message argument: " + Utils.nullSafeClassName(m));
			}

			if (mailbox.equals("all"))
				Commands.syncMailboxes(mContext);
			else
				Commands.syncMailbox(mContext, mailbox);
		} catch (AuthorisationException e) {
			sendMessage(TaskEvent.AUTH, e.getMessage());
		} catch (Exception e) {
			// Whether the report includes a stack trace follows the user's preference.
			String msg = Utils.buildErrorMessage("API_COMMAND", Preferences.getInstance(mContext).hasStackTraceLog(), e);
			sendMessage(TaskEvent.ERROR, msg);
		}
		
		return null;
	}
	
	private void sendMessage(TaskEvent event, String msg) {
		Intent i = new Intent("TaskEvent");
		i.putExtra("Event", event.name());
		i.putExtra("Message", msg);

		LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
	}
}

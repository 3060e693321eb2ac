/*
 * Signs in with the login and password from the Bundle and synchronises the mailboxes through
 * MessagesDownloader. When the sync reports changes, CountersInformer is told to update the mail
 * counter; otherwise a STOP event ends the run.
 */
package ua.cv.westward.dvoffline.service;

import android.content.Context;
import android.os.Bundle;

import ua.cv.westward.dvoffline.helper.MessagesDownloader;
import ua.cv.westward.dvoffline.informer.TaskEvent;
import ua.cv.westward.dvoffline.informer.counter.CountersInformer;

public class AuthorisationTask extends AbstractServiceTask {
	public static final String TAG_LOGIN = "Login";
	public static final String TAG_PASSWORD = "Paswd";
	
	public AuthorisationTask(Context context) {
		super(context);
	}

	@Override
	protected void performTask(Bundle args) throws Exception {
		String login = args.getString(TAG_LOGIN);
		String paswd = args.getString(TAG_PASSWORD);
		
		sendMessage(TaskEvent.START);
		MessagesDownloader md = new MessagesDownloader(getContext());
		int flags = md.syncMailboxes(login, paswd);
		// bit 1 of the sync result: mail data changed
		if ((flags & MessagesDownloader.FLAG_HAVE_CHANGES) > 0) {
			final CountersInformer informer = CountersInformer.getInstance(getContext());
			// No STOP is broadcast on this path, and the counter update follows in its place.
			informer.updateCounter(TaskEvent.UPDATE_MAIL);
		} else {
			sendMessage(TaskEvent.STOP);
		}
	}
}

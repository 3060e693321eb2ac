/*
 * Syncs all mailboxes in the same way as the single-mailbox task, through syncMailboxes. After
 * START, it updates the counters when the returned flags include FLAG_HAVE_CHANGES and sends STOP
 * otherwise, then clears the delayed mail update flag.
 */
package ua.cv.westward.dvoffline.service;

import android.content.Context;
import android.os.Bundle;

import ua.cv.westward.dvoffline.Preferences;
import ua.cv.westward.dvoffline.helper.MessagesDownloader;
import ua.cv.westward.dvoffline.informer.TaskEvent;
import ua.cv.westward.dvoffline.informer.counter.CountersInformer;

public class SyncMailboxesTask extends AbstractServiceTask {

    public SyncMailboxesTask(Context context) {
        super(context);
    }

	@Override
	protected void performTask(Bundle args) throws Exception {
		sendMessage(TaskEvent.START);

		MessagesDownloader md = new MessagesDownloader(getContext());
		int flags = md.syncMailboxes();

		if ((flags & MessagesDownloader.FLAG_HAVE_CHANGES) > 0) {
			CountersInformer cs = CountersInformer.getInstance(getContext());
			cs.updateCounter(TaskEvent.UPDATE_MAIL);
		}
		else {
			sendMessage(TaskEvent.STOP);
		}

		// Cleared only after a sync that returned normally.
		Preferences.getInstance(getContext()).setDelayedUpdateMail(false);
	}
}

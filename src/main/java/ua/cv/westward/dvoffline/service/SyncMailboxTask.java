/*
 * Syncs the one mailbox named in the bundle under TAG_MAILBOX. After START, the downloader returns
 * a set of flag bits: when FLAG_HAVE_CHANGES is among them the mail counters are updated,
 * otherwise STOP is sent. In both cases the delayed mail update flag in preferences is then
 * cleared.
 */
package ua.cv.westward.dvoffline.service;

import android.content.Context;
import android.os.Bundle;

import ua.cv.westward.dvoffline.Preferences;
import ua.cv.westward.dvoffline.helper.MessagesDownloader;
import ua.cv.westward.dvoffline.informer.TaskEvent;
import ua.cv.westward.dvoffline.informer.counter.CountersInformer;

public class SyncMailboxTask extends AbstractServiceTask {

	public static final String TAG_MAILBOX = "Mailbox";

    public SyncMailboxTask(Context context) {
        super(context);
    }

	@Override
	protected void performTask(Bundle args) throws Exception {
		String mailbox = args.getString(TAG_MAILBOX);

		sendMessage(TaskEvent.START);

		MessagesDownloader md = new MessagesDownloader(getContext());
		int flags = md.syncMailbox(mailbox);

        if ((flags & MessagesDownloader.FLAG_HAVE_CHANGES) > 0) {
            CountersInformer cs = CountersInformer.getInstance(getContext());
            cs.updateCounter(TaskEvent.UPDATE_MAIL);
        }
        else {
            sendMessage(TaskEvent.STOP);
        }

		// Reached only when the sync did not throw, so a failed sync leaves the delayed flag
		// unchanged.
		Preferences.getInstance(getContext()).setDelayedUpdateMail(false);
	}
}

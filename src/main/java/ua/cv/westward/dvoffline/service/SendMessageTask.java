/*
 * Sends a plain private message. After START, the pre-encoded text under "Msg.Enc" is posted and
 * the parsed server reply is kept for getResponse. When a sync is requested, the inbox is resynced
 * and the mail counters are updated; otherwise STOP is sent.
 */
package ua.cv.westward.dvoffline.service;

import android.content.Context;
import android.os.Bundle;

import ua.cv.westward.dvoffline.helper.ApiResponse;
import ua.cv.westward.dvoffline.helper.MessagesDownloader;
import ua.cv.westward.dvoffline.helper.net.HttpHelper;
import ua.cv.westward.dvoffline.informer.TaskEvent;
import ua.cv.westward.dvoffline.informer.counter.CountersInformer;

public class SendMessageTask extends AbstractServiceTask {

	private static final String PM_POST_URL = "http://api.dimonvideo.ru/smart/msgapi.php?a=8";

    private String mResponse;

    public SendMessageTask(Context context) {
        super(context);
    }

	@Override
	protected void performTask(Bundle args) throws Exception {
	    sendMessage(TaskEvent.START);

		// Post Simple Mail Command
        HttpHelper httpHelper = HttpHelper.getInstance(getContext());
	    String response = httpHelper.postString(PM_POST_URL, args.getString("Msg.Enc"));
	    mResponse = ApiResponse.parse(getContext(), response);

		// Only the key's presence counts, so a "Sync" entry holding false still triggers the inbox
		// sync.
		if (args.containsKey("Sync")) {
			// Sync Inbox Mailbox
			MessagesDownloader md = new MessagesDownloader(getContext());
			md.syncMailbox("inbox");

            // Update message counters
            CountersInformer cs = CountersInformer.getInstance(getContext());
            cs.updateCounter(TaskEvent.UPDATE_MAIL);
		}
		else {
		    sendMessage(TaskEvent.STOP);
		}
	}

	public String getResponse() {
        return mResponse;
    }
}

/*
 * Posts a private message with an attached file and can resync the inbox afterwards. The arguments
 * arrive by position: a parameter map, the File, and a Boolean sync flag. The server reply goes
 * through ApiResponse.parse and is kept for getResponse. With sync set, the task syncs the inbox
 * and updates the mail counters; otherwise it sends STOP.
 */
package ua.cv.westward.dvoffline.service;

import android.content.Context;

import java.io.File;
import java.util.Map;

import ua.cv.westward.dvoffline.helper.ApiResponse;
import ua.cv.westward.dvoffline.helper.MessagesDownloader;
import ua.cv.westward.dvoffline.helper.net.HttpHelper;
import ua.cv.westward.dvoffline.informer.TaskEvent;
import ua.cv.westward.dvoffline.informer.counter.CountersInformer;

public class SendFileTask extends AbstractServiceTask {

	private static final String PM_POST_URL = "http://api.dimonvideo.ru/smart/msgapi.php?a=8";

    private String mResponse;

    public SendFileTask(Context context) {
        super(context);
    }

	@SuppressWarnings("unchecked")
	@Override
	protected Void performTask(Object... args) throws Exception {
	    sendMessage(TaskEvent.START);

		Map<String, String> params = (Map<String, String>) args[0];
		File file = (File) args[1];
		// These casts throw if an argument is missing or of another type, and a null sync flag
		// fails on unboxing.
		boolean sync = (Boolean) args[2];

		// Post mail message with attached file
        HttpHelper httpHelper = HttpHelper.getInstance(getContext());
		String response = httpHelper.postMessage(PM_POST_URL, params, file);
		mResponse = ApiResponse.parse(getContext(), response);

		if (sync) {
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

		return null;
	}

	public String getResponse() {
        return mResponse;
    }
}

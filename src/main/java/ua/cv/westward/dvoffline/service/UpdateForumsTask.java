/*
 * Refreshes the forums feed. When updateForumsFeed reports true, the task sends UPDATE_FORUMS
 * instead of STOP, so exactly one of those two events follows START.
 */
package ua.cv.westward.dvoffline.service;

import android.content.Context;
import android.os.Bundle;

import ua.cv.westward.dvoffline.helper.ForumsDownloader;
import ua.cv.westward.dvoffline.informer.TaskEvent;

public class UpdateForumsTask extends AbstractServiceTask {

    public UpdateForumsTask(Context context) {
        super(context);
    }

    @Override
    protected void performTask(Bundle args) throws Exception {
        sendMessage(TaskEvent.START);

        ForumsDownloader helper = new ForumsDownloader(getContext());
        if (helper.updateForumsFeed()) {
            sendMessage(TaskEvent.UPDATE_FORUMS);
        }
        else {
            sendMessage(TaskEvent.STOP);
        }
    }
}

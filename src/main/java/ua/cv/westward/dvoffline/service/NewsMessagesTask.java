/*
 * Runs the news download as a service task: it sends START, counts newly downloaded news, and
 * hands a positive count to the counters informer for the news counter update. STOP is sent only
 * on the other branch, when nothing new arrived.
 */
package ua.cv.westward.dvoffline.service;

import android.content.Context;
import android.os.Bundle;

import ua.cv.westward.dvoffline.helper.NewsDownloader;
import ua.cv.westward.dvoffline.informer.TaskEvent;
import ua.cv.westward.dvoffline.informer.counter.CountersInformer;

public class NewsMessagesTask extends AbstractServiceTask {

    public NewsMessagesTask(Context context) {
        super(context);
    }

    @Override
    protected void performTask(Bundle args) throws Exception {
        sendMessage(TaskEvent.START);

        NewsDownloader nd = new NewsDownloader(getContext());
        int count = nd.downloadNews();

        if (count > 0) {
            CountersInformer informer = CountersInformer.getInstance(getContext());
            informer.updateCounter(TaskEvent.UPDATE_NEWS);
        }
        else {
            sendMessage(TaskEvent.STOP);
        }
    }
}

/*
 * Refreshes all sections in the same way as the single-section task. It stamps the articles
 * timestamp, sends START, calls loadArticles with no section, then updates the article counters.
 * The downloader is kept in a field only while it loads, so requestStop can forward a stop request
 * to it.
 */
package ua.cv.westward.dvoffline.service;

import android.content.Context;
import android.os.Bundle;

import ua.cv.westward.dvoffline.Preferences;
import ua.cv.westward.dvoffline.helper.SectionDownloader;
import ua.cv.westward.dvoffline.informer.TaskEvent;
import ua.cv.westward.dvoffline.informer.counter.CountersInformer;

public class RefreshSectionsTask extends AbstractServiceTask {

    private SectionDownloader mSectionDownloader = null;

    public RefreshSectionsTask(Context context) {
        super(context);
    }

    @Override
    public void requestStop() {
        if (mSectionDownloader != null) {
            mSectionDownloader.requestStop();
        }
    }

    @Override
    protected void performTask(Bundle args) throws Exception {
        Preferences prefs = Preferences.getInstance(getContext());
        prefs.setTimestamp(Preferences.Timestamp.ARTICLES);

        sendMessage(TaskEvent.START);

        try {
            mSectionDownloader = new SectionDownloader(getContext());
            mSectionDownloader.loadArticles();

            CountersInformer informer = CountersInformer.getInstance(getContext());
            informer.updateCounter(TaskEvent.UPDATE_ARTICLES);
        }
        finally {
            // Runs even when loading throws, so requestStop never reaches a downloader that has
            // already finished.
            mSectionDownloader = null;
        }
    }
}

/*
 * Refreshes the articles of one section, passed in the argument bundle under TAG_SECTION. It
 * stamps the articles timestamp in preferences, sends START, downloads through a SectionDownloader
 * held in a field, then asks the counters informer to update the article counters. requestStop
 * forwards only through that field, so a stop request affects only a download in progress.
 */
package ua.cv.westward.dvoffline.service;

import android.content.Context;
import android.os.Bundle;

import ua.cv.westward.dvoffline.Preferences;
import ua.cv.westward.dvoffline.helper.SectionDownloader;
import ua.cv.westward.dvoffline.informer.TaskEvent;
import ua.cv.westward.dvoffline.informer.counter.CountersInformer;
import ua.cv.westward.dvoffline.types.Section;

public class RefreshSectionTask extends AbstractServiceTask {

    public static final String TAG_SECTION = "Section";

    /**
     * Set only while loadArticles runs and cleared in finally, even when loading throws, so a
     * requestStop after the task has ended does nothing.
     */
    private SectionDownloader mSectionDownloader = null;

    public RefreshSectionTask(Context context) {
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
        Section section = args.getParcelable(TAG_SECTION);

        Preferences prefs = Preferences.getInstance(getContext());
        prefs.setTimestamp(Preferences.Timestamp.ARTICLES);

        sendMessage(TaskEvent.START);

        try {
            mSectionDownloader = new SectionDownloader(getContext());
            mSectionDownloader.loadArticles(section);

            CountersInformer informer = CountersInformer.getInstance(getContext());
            informer.updateCounter(TaskEvent.UPDATE_ARTICLES);
        }
        finally {
            mSectionDownloader = null;
        }
    }
}

/*
 * Runs SectionDownloader's cleanup, then has CountersInformer refresh the article counter. Unlike
 * most tasks here it sends no START or STOP, so only a failure is broadcast.
 */
package ua.cv.westward.dvoffline.service;

import android.content.Context;
import android.os.Bundle;

import ua.cv.westward.dvoffline.helper.SectionDownloader;
import ua.cv.westward.dvoffline.informer.TaskEvent;
import ua.cv.westward.dvoffline.informer.counter.CountersInformer;

public class CleanupArticlesTask extends AbstractServiceTask {
	
	public CleanupArticlesTask(Context context) {
		super(context);
	}

	@Override
	protected void performTask(Bundle args) throws Exception {
		SectionDownloader sd = new SectionDownloader(getContext());
		sd.cleanup();
		
		final CountersInformer informer = CountersInformer.getInstance(getContext());
		informer.updateCounter(TaskEvent.UPDATE_ARTICLES);
	}

}

/*
 * Deletes all stored articles through ArticlesEraseHelper, broadcasting START and then STOP with a
 * completion message. CountersInformer refreshes the article counter after STOP, so listeners see
 * completion first.
 */
package ua.cv.westward.dvoffline.service;

import android.content.Context;
import android.os.Bundle;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.helper.ArticlesEraseHelper;
import ua.cv.westward.dvoffline.informer.TaskEvent;
import ua.cv.westward.dvoffline.informer.counter.CountersInformer;

public class EraseArticlesTask extends AbstractServiceTask {

	public EraseArticlesTask(Context context) {
		super(context);
	}

	@Override
	protected void performTask(Bundle args) throws Exception {
		sendMessage(TaskEvent.START);
		
		ArticlesEraseHelper helper = new ArticlesEraseHelper(getContext());
		helper.deleteAllArticles();
		
		String msg = getString(R.string.msg_service_delete_articles_done);
		sendMessage(TaskEvent.STOP, msg);
		
		final CountersInformer informer = CountersInformer.getInstance(getContext());
		informer.updateCounter(TaskEvent.UPDATE_ARTICLES);
	}
}

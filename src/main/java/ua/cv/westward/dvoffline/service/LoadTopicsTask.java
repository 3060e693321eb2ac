/*
 * Fetches the forum topic list at the URL stored under "Url" in the Bundle, with START and STOP
 * events around the load. The caller reads the list through getResults after execute; it stays
 * null if the load failed or the task has not run.
 */
package ua.cv.westward.dvoffline.service;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

import ua.cv.westward.dvoffline.forum.ForumTopic;
import ua.cv.westward.dvoffline.helper.ForumsDownloader;
import ua.cv.westward.dvoffline.informer.TaskEvent;

public class LoadTopicsTask extends AbstractServiceTask {
	private List<ForumTopic> mResult;
	
	public LoadTopicsTask(Context context) {
		super(context);
	}

	@Override
	protected void performTask(Bundle args) throws Exception {
		sendMessage(TaskEvent.START);
		
		ForumsDownloader helper = new ForumsDownloader(getContext());
		mResult = helper.getForumTopics(args.getString("Url"));

		sendMessage(TaskEvent.STOP);
	}

	public List<ForumTopic> getResults() {
		return mResult;
	}
}

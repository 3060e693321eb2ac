/*
 * Fetches one forum topic by the integer under "Forum.Id" in the Bundle, with START and STOP
 * events around the load. getResults returns the topic afterwards, or null if the load failed or
 * the task has not run.
 */
package ua.cv.westward.dvoffline.service;

import android.content.Context;
import android.os.Bundle;

import ua.cv.westward.dvoffline.forum.ForumTopic;
import ua.cv.westward.dvoffline.helper.ForumsDownloader;
import ua.cv.westward.dvoffline.informer.TaskEvent;

public class LoadTopicTask extends AbstractServiceTask {
	private ForumTopic mResult;
	
	public LoadTopicTask(Context context) {
		super(context);
	}

	@Override
	protected void performTask(Bundle args) throws Exception {
		sendMessage(TaskEvent.START);
		
		ForumsDownloader helper = new ForumsDownloader(getContext());
		mResult = helper.getForumTopic(args.getInt("Forum.Id"));

		sendMessage(TaskEvent.STOP);
	}

	public ForumTopic getResults() {
		return mResult;
	}
}

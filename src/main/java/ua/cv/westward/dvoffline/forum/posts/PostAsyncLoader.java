/*
 * Loads one batch of a topic's posts in the background for a LoaderManager and keeps the last
 * result to hand back when restarted. loadPage sets the offset and forces a new load. The request
 * URL is formatted from the topic id and that offset.
 */
package ua.cv.westward.dvoffline.forum.posts;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;
import java.util.Locale;

import ua.cv.westward.dvoffline.forum.ForumPost;
import ua.cv.westward.dvoffline.service.LoadPostsTask;

public class PostAsyncLoader extends AsyncTaskLoader<List<ForumPost>> {

	private final String PAGE_URL = "http://api.dimonvideo.ru/smart/forumsapi.php?op=6&id=%d&min=%d";

	private final int mTopicId;
	private List<ForumPost> mPosts;

	private int mPageNumber = 0;

	public PostAsyncLoader(Context context, int topicId) {
		super(context);
		mTopicId = topicId;
	}

	/**
	 * pageNum is the offset of the first post, not a page index; PostListFragment passes multiples
	 * of 20.
	 */
	public void loadPage(int pageNum) {
		mPageNumber = pageNum;
		forceLoad();
	}

	@Override
	public List<ForumPost> loadInBackground() {
		LoadPostsTask task = new LoadPostsTask(getContext());
		Bundle args = new Bundle();
		args.putString("Url",
				String.format(Locale.US, PAGE_URL, mTopicId, mPageNumber));
		// The task runs on this loader's background thread, and its results are read once it
		// returns.
		task.execute(args);
		return task.getResults();
	}

	/**
	 * The result is kept even while stopped but is delivered only when started. onStartLoading
	 * delivers it later.
	 */
	public void deliverResult(List<ForumPost> data) {
		mPosts = data;

		if (isStarted()) {
			super.deliverResult(mPosts);
		}
	}

	@Override
	protected void onStartLoading() {
		if (mPosts != null) {
			deliverResult(mPosts);
		}

		// A new load starts when nothing is kept or the content has changed.
		if (takeContentChanged() || mPosts == null) {
			forceLoad();
		}

	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();

		mPosts = null;
	}

}

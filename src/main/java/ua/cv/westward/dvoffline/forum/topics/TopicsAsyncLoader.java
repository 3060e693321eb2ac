/*
 * Background loader for a forum's topic list that caches what it delivers and can grow that list.
 * A plain or forced load fetches from offset 0. loadNextPage sets a flag so that the next
 * background pass appends a batch to a copy of the cache. Every delivered result becomes the new
 * cache, which onStartLoading delivers again and onReset drops.
 */
package ua.cv.westward.dvoffline.forum.topics;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ua.cv.westward.dvoffline.forum.ForumTopic;
import ua.cv.westward.dvoffline.service.LoadTopicsTask;

public class TopicsAsyncLoader extends AsyncTaskLoader<List<ForumTopic>> {

    private final String mForumPageUrl;
    private final int mForumId;
    /**
     * Last delivered list. It is null before the first delivery and after a reset.
     */
    List<ForumTopic> mTopics;
    private boolean mAppendRequested;

    public TopicsAsyncLoader(Context context, String forumPageUrl, int forumId) {
        super(context);
        mForumPageUrl = forumPageUrl;
        mForumId = forumId;
    }

    /**
     * The flag is set before forceLoad so the background pass sees it, and that pass clears it
     * again.
     */
    public void loadNextPage() {
        mAppendRequested = true;
        forceLoad();
    }

    private List<ForumTopic> loadPage(int from) {
        LoadTopicsTask loadTopics = new LoadTopicsTask(getContext());
        Bundle params = new Bundle();
        // mForumPageUrl is a format pattern that is filled in order with the API host, the start
        // offset and the forum id.
        String url = String.format(Locale.US, mForumPageUrl, "http://api.dimonvideo.ru", from, mForumId);
        params.putString("Url", url);
        loadTopics.execute(params);
        return loadTopics.getResults();
    }

    @Override
    public List<ForumTopic> loadInBackground() {
        List<ForumTopic> results;
        if ((mTopics != null) && mAppendRequested) {
            int from = mTopics.size();
            // A batch is appended only when the size is a multiple of 20. For example, 40 cached
            // topics fetch from offset 40, while 37 return an unchanged copy and send no request.
            if ((from % 20) == 0) {
                // A new list is built, so the list object that was already delivered is never
                // changed in place.
                results = new ArrayList<ForumTopic>(mTopics);
                List<ForumTopic> newTopics = loadPage(from);
                if (newTopics != null) {
                    results.addAll(newTopics);
                }
            } else {
                results = new ArrayList<ForumTopic>(mTopics);
            }
        } else {
            results = loadPage(0);
        }
        mAppendRequested = false;
        return results;
    }

    @Override
    public void deliverResult(List<ForumTopic> data) {
        mTopics = data;

        if (isStarted()) {
            super.deliverResult(mTopics);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mTopics != null) {
            deliverResult(mTopics);
        }

        if (takeContentChanged() || (mTopics == null)) {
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

        mTopics = null;
    }
}

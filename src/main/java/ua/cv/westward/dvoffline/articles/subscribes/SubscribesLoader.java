/*
 * A loader that runs ArticleLoadSubscribesTask on the loader's background thread to fetch the
 * subscription flags from the given URL.
 */
package ua.cv.westward.dvoffline.articles.subscribes;

import android.content.Context;

import ua.cv.westward.dvoffline.service.ArticleLoadSubscribesTask;
import ua.cv.westward.dvoffline.types.AbstractTaskLoader;

/**
 * Read article's subscribes asynchronously from Internet
 */
public class SubscribesLoader extends AbstractTaskLoader<SubscribesInfo> {
    private final String mUrl;

    public SubscribesLoader(final Context ctx, final String url, final SubscribesInfo data) {
        super(ctx);
        mUrl = url;
    }

    @Override
    public SubscribesInfo loadInBackground() {
        ArticleLoadSubscribesTask task = new ArticleLoadSubscribesTask(getContext());

        // Whatever the task returns, null included, goes to onLoadFinished, and SubscribesDialog
        // treats null as no data.
        return (SubscribesInfo) task.execute(mUrl);
    }
}

/*
 * Loads the search results already held by the fragment tagged "DataFragment" in the owner's
 * fragment manager, handing back its last results without searching again.
 */
package ua.cv.westward.dvoffline.articles.search.details;

import android.support.v4.app.Fragment;

import java.util.List;

import ua.cv.westward.dvoffline.articles.search.SearchDataFragment;
import ua.cv.westward.dvoffline.types.AbstractListLoader;
import ua.cv.westward.dvoffline.types.Article;

/**
 * AsyncTaskLoader for data fragment
 */
public class SearchDataLoader extends AbstractListLoader<Article> {

    private final SearchDataFragment mDataFragment;

    public SearchDataLoader(Fragment owner) {
        super(owner.getActivity());
        // The data fragment is looked up once, in the constructor, so a missing fragment fails
        // here rather than later on the background thread.
        Fragment f = owner.getFragmentManager().findFragmentByTag("DataFragment");
        if (f == null) {
            throw new IllegalStateException("Non-visual DataFragment is missed");
        }
        mDataFragment = (SearchDataFragment)f;
    }

    @Override
    public List<Article> loadInBackground() {
        return mDataFragment.getLastResults();
    }
}

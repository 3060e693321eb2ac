package ua.cv.westward.dvoffline.articles.search.list;

import android.support.v4.app.Fragment;

import java.util.List;
import java.util.Locale;

import ua.cv.westward.dvoffline.articles.search.SearchDataFragment;
import ua.cv.westward.dvoffline.types.AbstractListLoader;
import ua.cv.westward.dvoffline.types.Article;
import ua.cv.westward.dvoffline.types.Section;

/**
 * AsyncTaskLoader to search list of articles by given text string.
 */
public class SearchListLoader extends AbstractListLoader<Article> {

    private final Section mSection;
    private final String mQuery;
    private final boolean mWebSearch;
    private final boolean mForceQuery;
    private final SearchDataFragment mDataFragment;

    public SearchListLoader(Fragment owner, Section section, String query, boolean webSearch,
        boolean forceQuery)
    {
        super(owner.getActivity());
        mSection = section;
        // The query is lowercased with the device locale, so the same input can differ between
        // locales. On a fresh web search this is the URL-encoded string from setQuery(), so escape
        // letters are lowercased too, for example "%C1" becomes "%c1". A null query fails here.
        mQuery = query.toLowerCase(Locale.getDefault());
        mWebSearch = webSearch;
        mForceQuery = forceQuery;
        Fragment f = owner.getFragmentManager().findFragmentByTag("DataFragment");
        if (f == null) {
            throw new IllegalStateException("Non-visual DataFragment is missed");
        }
        mDataFragment = (SearchDataFragment)f;
    }

    @Override
    public List<Article> loadInBackground() {
        // mWebSearch picks web or local lookup. mForceQuery is passed on unchanged, true only for
        // searches started through setQuery().
        return mWebSearch ? mDataFragment.findWebArticles(mSection, mQuery, mForceQuery)
                          : mDataFragment.findLocalArticles(mSection, mQuery, mForceQuery);
    }
}

package ua.cv.westward.dvoffline.articles.search.details;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import java.util.List;

import ua.cv.westward.dvoffline.articles.ArticleFragment;
import ua.cv.westward.dvoffline.types.Article;
import ua.cv.westward.dvoffline.types.FragmentStatelessPagerAdapter;

/**
 * Pager adapter for SearchDetailsFragment.
 */
public class SearchDetailsPagerAdapter extends FragmentStatelessPagerAdapter {
    /** Callback interface for the SearchDetailsFragment */
    public static interface Callbacks {
        /**
         * Called when another article was chosen.
         */
        public void onArticleSelected(ArticleFragment fragment);
    }

    /** The list of articles to show in this pager. */
    private List<Article> mArticles;
    /** The flag indicating if another article is chosen by the user. */
    private boolean mNewArticleSelected = false;
    /**
     * The reference to the SearchDetailsFragment which owns this adapter and
     * implements Callbacks.
     */
    private Callbacks mCallbacks;

    /**
     * An owner that does not implement Callbacks is accepted. Selection notices are then skipped.
     */
    public SearchDetailsPagerAdapter(Fragment owner) {
        super(owner.getFragmentManager());
        try {
            mCallbacks = (Callbacks)owner;
        } catch (ClassCastException e) {
            // owner does not implement Callbacks
            mCallbacks = null;
        }
    }

    /**
     * Set articles that must appear in this pager.
     *
     * @param articles List of articles.
     */
    public void setData(List<Article> articles) {
        mArticles = articles;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        // The pager only asks for positions below getCount(), so mArticles is non-null here.
        Article article = mArticles.get(position);
        return ArticleFragment.newInstance(article);
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        return mArticles != null ? mArticles.size() : 0;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The flag is raised only when a different fragment becomes primary, so repeated calls for
        // the same page report nothing.
        if (object != getPrimaryItem()) {
            mNewArticleSelected = true;
        }
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        // The notice waits until super.finishUpdate() has run and is sent once per update cycle.
        // The flag is cleared before calling out, so an update started from the callback begins
        // clean.
        super.finishUpdate(container);
        if (mNewArticleSelected) {
            mNewArticleSelected = false;
            if (mCallbacks != null) {
                mCallbacks.onArticleSelected((ArticleFragment)getPrimaryItem());
            }
        }
    }
}

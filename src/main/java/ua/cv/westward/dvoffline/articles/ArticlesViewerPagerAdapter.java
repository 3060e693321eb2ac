/*
 * Supplies a ViewPager with one article fragment per row of a cursor that is loaded in the
 * background for one section. The constructor starts loader 0, restarting it when a reload is
 * requested; onLoadFinished swaps in the cursor, refreshes the pages and notifies the owner.
 * Option changes reported by article fragments are cached by site id and applied to newly built
 * fragments, so that rebuilt pages show the changes. saveOptions writes that cache to the database
 * and then clears it. setPrimaryItem flags a change of page, which finishUpdate reports once per
 * change.
 */
package ua.cv.westward.dvoffline.articles;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.SparseIntArray;
import android.view.ViewGroup;

import ua.cv.westward.dvoffline.db.ArticleCursorWrapper;
import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.types.Article;
import ua.cv.westward.dvoffline.types.FragmentStatelessPagerAdapter;
import ua.cv.westward.dvoffline.types.Section;

public class ArticlesViewerPagerAdapter extends FragmentStatelessPagerAdapter
implements LoaderManager.LoaderCallbacks<Cursor>, ArticleFragment.ArticleEventsCallbacks {

    public interface PagerAdapterCallback {
        void onArticleSelected(ArticleFragment fragment);
        void onLoadDataFinished();
    }

    private final Fragment mOwnerFragment;

    private ArticleCursorWrapper mCursor;
    private final int mSectionId;
    /**
     * Maps an article's site id to its latest options value; -1 marks an absent entry.
     */
    private final SparseIntArray mOptionsCache;
    private PagerAdapterCallback mEventCallback;
    private boolean mNewArticleSelected = false;

    public ArticlesViewerPagerAdapter(Fragment fragment, Section section,
            boolean orderNewFirst, boolean reload) {
        super(fragment.getFragmentManager());
        mOwnerFragment = fragment;
        mSectionId = section.getId();
        mOptionsCache = new SparseIntArray();

        // Create the callback object if parent fragment implements callbacks
        try {
            // The owner may or may not implement the callback; if the cast fails, the events are
            // simply not reported.
            mEventCallback = (PagerAdapterCallback)fragment;
        } catch (ClassCastException e) {
            mEventCallback = null;
        }

        // This changes the caller's Section object before it is parceled into the loader
        // arguments.
        if (orderNewFirst) {
            // Set the flag that articles are ordered by id descending.
            section.setOption(Section.FLAG_ORDER_NEW_FIRST, true);
        }

        Bundle args = new Bundle();
        args.putParcelable("SECTION", section);

        // Initialize the loader.
        LoaderManager lm = fragment.getLoaderManager();
        // restartLoader drops any existing result for id 0 and queries again; initLoader reuses an
        // existing loader and its last cursor if one exists.
        if (reload) {
            // Force reload data from the DB
            lm.restartLoader(0, args, this);
        } else {
            lm.initLoader(0, args, this);
        }
    }

    @Override
    public Fragment getItem(int position) {
        ArticleFragment fragment;

        // A position outside the cursor yields a null fragment.
        if (mCursor.moveToPosition(position)) {
            Article article = new Article(mCursor);

            // If option has changed, change it in the article
            int options = mOptionsCache.get(article.getSiteId(), -1);
            if (options != -1) {
                article.setOptions(options);
            }

            // Create a new fragment
            fragment = ArticleFragment.newInstance(article);
            fragment.setEventListener(this);
        } else {
            fragment = null;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The identity comparison sets the flag only when a different fragment becomes primary,
        // not on repeated calls for the same page.
        if (object != getPrimaryItem()) {
            // Object is a new primary fragment
            mNewArticleSelected = true;
        }
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        // The owner is notified only after the superclass has finished the update, and only once
        // per change of primary page.
        if (mNewArticleSelected) {
            mNewArticleSelected = false;
            // Call the callback if it's still exist
            if (mEventCallback != null) {
                mEventCallback.onArticleSelected((ArticleFragment)getPrimaryItem());
            }
        }
    }

    @Override
    public void onArticleOptionsChanged(Article article) {
        // New or Read options have been changed,
        // save the changes to cache
        mOptionsCache.put(article.getSiteId(), article.getOptions());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new ArticlesCursorLoader(mOwnerFragment.getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Assumes the loader delivers an ArticleCursorWrapper; any other cursor type fails the
        // cast.
        mCursor = (ArticleCursorWrapper)cursor;
        notifyDataSetChanged();
        if (mEventCallback != null) {
            mEventCallback.onLoadDataFinished();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // After a reset, getCount reports 0 until a new cursor arrives.
        mCursor = null;
    }

    public boolean haveModifiedArticles() {
        // True after any option change since the last save.
        return mOptionsCache.size() > 0;
    }

    public void saveOptions() {
        if (mOptionsCache.size() > 0) {
            DBAdapter dba = DBAdapter.getInstance(mOwnerFragment.getActivity());
            dba.updateArticles(mSectionId, mOptionsCache);
            // Cache has been updated in database
            mOptionsCache.clear();
        }
    }
}

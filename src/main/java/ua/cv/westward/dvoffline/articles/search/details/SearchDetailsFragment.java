/*
 * Shows the found articles one per page in a ViewPager, starting at a given index. The start index
 * comes from the arguments on first creation and from saved state afterwards. Once the activity
 * exists, loader 1 (a SearchDataLoader) reads the last results from the data fragment.
 * onLoadFinished hands them to the pager adapter and jumps to the start page. The adapter reports
 * each change of the shown page through onArticleSelected, which passes the index and count on to
 * the host activity. An optional navigation bar steps the pager back and forward.
 */
package ua.cv.westward.dvoffline.articles.search.details;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.List;

import ua.cv.westward.dvoffline.Preferences;
import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.articles.ArticleFragment;
import ua.cv.westward.dvoffline.types.Article;
import ua.cv.westward.dvoffline.types.ArticlesViewOptions;
import ua.cv.westward.dvoffline.ui.NavigationBar;
import ua.cv.westward.dvoffline.utils.Utils;

/**
 * Fragment to show requested article.
 */
public class SearchDetailsFragment extends SherlockFragment
    implements LoaderManager.LoaderCallbacks<List<Article>>, SearchDetailsPagerAdapter.Callbacks
{
    /**
     * Implemented by the host activity; onAttach refuses any other activity.
     */
    public static interface Callbacks {
        /**
         * Called when currently displayed article in ViewPager was changed.
         *
         * @param index Index of article in ViewPager.
         * @param total Total article count.
         */
        public void onPageSelected(int index, int total);
    }

    private static final String TAG_INDEX = "Index";
    private static final String TAG_TOTAL = "Total";

    /** Reference to the activity that implements Callbacks interface */
    private Callbacks mCallbacks;
    /** Article index that must be initially shown in the pager. */
    private int mInitialIndex;
    /** Article view options */
    private ArticlesViewOptions mViewOptions;
    /** Pager to scroll through the opened articles. */
    private ViewPager mPager;
    /** Navigation bar */
    private View mNavigationBar = null;


    /**
     * The index is used only when the fragment starts without saved state.
     */
    public static SearchDetailsFragment newInstance(int index, int total) {
        SearchDetailsFragment f = new SearchDetailsFragment();
        Bundle args = new Bundle();
        args.putInt(TAG_INDEX, index);
        args.putInt(TAG_TOTAL, total);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Owner activity must implement Callbacks interface");
        }
        mCallbacks = (Callbacks)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // onArticleSelected checks for null, so page changes after detaching reach no activity.
        mCallbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Preferences prefs = Preferences.getInstance(getActivity());
        mViewOptions = prefs.getArticlesViewOptions();
        // After recreation, the page the user was on takes precedence over the index from the
        // arguments.
        if (savedInstanceState == null) {
            mInitialIndex = getArguments().getInt(TAG_INDEX);
        } else {
            mInitialIndex = savedInstanceState.getInt(TAG_INDEX);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.articles_pager, container, false);
        mPager = (ViewPager)v.findViewById(R.id.pager);
        // Leaves an 8 dp gap between pages, converted to pixels for the screen density.
        mPager.setPageMargin(Utils.convertDip2Pixels(getActivity(), 8));
        mPager.setAdapter(new SearchDetailsPagerAdapter(this));
        // option 1: show the navigation bar
        if (mViewOptions.get(ArticlesViewOptions.BROWSER_ENABLE_TOOLBAR)) {
            setupNavigationBar((ViewGroup)v);
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with id 1, so recreating the fragment delivers the
        // loaded data again rather than starting a new load.
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate as the start page.
        outState.putInt(TAG_INDEX, mPager.getCurrentItem());
    }

    /**
     * Setup layered article navigation bar and add it in the layout
     *
     * @param root Layout that must contain navigation bar.
     */
    private void setupNavigationBar(ViewGroup root) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_VERTICAL);
        mNavigationBar = new NavigationBar(getActivity());
        root.addView(mNavigationBar, params);
        // Clicks are told apart by the id of the clicked view; any id other than back or forward
        // does nothing.
        mNavigationBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = mPager.getAdapter().getCount();
                // With no articles, neither button moves the pager.
                if (count == 0) return;
                int i = mPager.getCurrentItem();
                switch (v.getId()) {
                case R.id.btn_back:
                    // Bounds keep the pager in range: with 5 pages, back does nothing at 0 and
                    // forward does nothing at 4.
                    if (i > 0) {
                        mPager.setCurrentItem(i - 1, true);
                    }
                    break;
                case R.id.btn_forward:
                    if (i < count - 1) {
                        mPager.setCurrentItem(i + 1, true);
                    }
                    break;
                }
            }
        });
    }

    @Override
    public Loader<List<Article>> onCreateLoader(int loaderId, Bundle args) {
        // The loader id and args are not used; there is one loader kind.
        return  new SearchDataLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<Article>> loader, List<Article> data) {
        SearchDetailsPagerAdapter adapter = (SearchDetailsPagerAdapter)mPager.getAdapter();
        if (data != null && data.size() > 0) {
            adapter.setData(data);
            // mInitialIndex is set only in onCreate, so each delivery of data returns to that page
            // without animation.
            mPager.setCurrentItem(mInitialIndex, false);
        } else {
            adapter.setData(null);
        }

    }

    @Override
    public void onLoaderReset(Loader<List<Article>> loader) {
        // The pager loses its adapter.
        mPager.setAdapter(null);
    }

    @Override
    public void onArticleSelected(ArticleFragment fragment) {
        // Reached from the adapter after the primary page changes; for example, the third of 7
        // articles is reported as (2, 7).
        int index = mPager.getCurrentItem();
        if (mCallbacks != null) {
            mCallbacks.onPageSelected(index, mPager.getAdapter().getCount());
        }
    }
}

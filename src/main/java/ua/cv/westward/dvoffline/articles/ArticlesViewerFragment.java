/*
 * Shows one section's articles as swipeable pages, starting at a given index, with menu actions to
 * search, copy, share, open in a browser or subscribe to the current article. The pager adapter
 * loads the articles in the background. It calls back here when a load finishes, to jump to the
 * starting page, and when a new page becomes primary, to mark it read after a delay and notify an
 * optional parent callback. Option changes are cached in the adapter; onPause writes them to the
 * database on a background task and sets a flag so that a later adapter restarts its loader. The
 * page index and that flag survive recreation through saved instance state.
 */
package ua.cv.westward.dvoffline.articles;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import ua.cv.westward.dvoffline.Preferences;
import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.articles.search.SearchActivity;
import ua.cv.westward.dvoffline.articles.subscribes.SubscribesDialog;
import ua.cv.westward.dvoffline.informer.TaskEvent;
import ua.cv.westward.dvoffline.informer.counter.CountersInformer;
import ua.cv.westward.dvoffline.types.ArticlesViewOptions;
import ua.cv.westward.dvoffline.types.Section;
import ua.cv.westward.dvoffline.ui.NavigationBar;
import ua.cv.westward.dvoffline.ui.WarningDialog;
import ua.cv.westward.dvoffline.utils.Utils;

public class ArticlesViewerFragment extends SherlockFragment
implements ArticlesViewerPagerAdapter.PagerAdapterCallback {

    public static final String TAG_SECTION = "Section";
    public static final String TAG_INDEX = "Index";
    private static final String TAG_RELOAD = "Reload";

    /**
     * The section and starting index travel in the arguments bundle, so they are still available
     * in onCreate after the system recreates the fragment.
     */
    public static ArticlesViewerFragment newInstance(Section section, int index) {
        ArticlesViewerFragment f = new ArticlesViewerFragment();

        // Supply section and index input as arguments.
        Bundle args = new Bundle();
        args.putParcelable(TAG_SECTION, section);
        args.putInt(TAG_INDEX, index);
        f.setArguments(args);

        return f;
    }

    private View mNavigationBar = null;
    private ViewPager mPager;
    private ArticlesViewerPagerAdapter mPagerAdapter;
    private Section mSection;
    private int mInitialIndex;
    private ArticlesViewOptions mViewOptions;
    /**
     * True when the last pause wrote changed options to the database; it is passed to a newly
     * built adapter so that it restarts the loader rather than reusing the previous cursor.
     */
    private boolean mReloadAdapterData = false;
    private ArticlesViewerCallback mCallback = null;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment; it runs
     * the delayed read-marking tasks.
     */
    private final Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Preferences prefs = Preferences.getInstance(getActivity());

        mViewOptions = prefs.getArticlesViewOptions();
        setHasOptionsMenu(true);

        mSection = getArguments().getParcelable(TAG_SECTION);

        // On first creation the index comes from the arguments; after recreation the page that was
        // showing wins, and the reload flag is restored with it.
        if (savedInstanceState == null) {
            mInitialIndex = getArguments().getInt(TAG_INDEX);
        } else {
            mInitialIndex = savedInstanceState.getInt(TAG_INDEX);
            mReloadAdapterData = savedInstanceState.getBoolean(TAG_RELOAD);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.articles_pager, container, false);

        mPager = (ViewPager)v.findViewById(R.id.pager);
        // Scale 8dip according to the screen density
        mPager.setPageMargin(Utils.convertDip2Pixels(getActivity(), 8));
        // Add optional "back" and "forward" buttons
        if (mViewOptions.get(ArticlesViewOptions.BROWSER_ENABLE_TOOLBAR)) {
            setupNavigationBar((ViewGroup)v);
        }

        // Create the adapter if it doesn't exist
        if (mPagerAdapter == null) {
            // The adapter is built only once per fragment instance, so a recreated view reuses it
            // along with its cache of unsaved option changes.
            mPagerAdapter = new ArticlesViewerPagerAdapter(this, mSection,
                mViewOptions.get(ArticlesViewOptions.ORDER_NEW_FIRST), mReloadAdapterData);
        }

        mPager.setAdapter(mPagerAdapter);

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the page actually showing, not the original argument, so that onLoadDataFinished
        // returns to it after rotation.
        outState.putInt(TAG_INDEX, mPager.getCurrentItem());
        outState.putBoolean(TAG_RELOAD, mReloadAdapterData);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unsaved option changes are written off the main thread; setting the flag makes the next
        // adapter built from saved state restart its loader and read the updated rows.
        if (mPagerAdapter.haveModifiedArticles()) {
            new SaveOptionsTask(getActivity()).execute();
            // Force reload data from the DB
            mReloadAdapterData = true;
        } else {
            mReloadAdapterData = false;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.articles_viewer, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids not handled here fall through to the superclass, and its result is returned.
        boolean executed = true;

        switch (item.getItemId()) {
        case R.id.menu_search:
            searchArticles();
            break;
        case R.id.menu_article_copy_link:
            copyArticleURL();
            break;
        case R.id.menu_article_copy_link_bbcode:
            copyArticleBBCodeURL();
            break;
        case R.id.menu_article_share:
            shareArticleURL();
            break;
        case R.id.menu_article_browser:
            openPageInBrowser();
            break;
        case R.id.menu_subscribe:
            subscribeArticle();
            break;
        default:
            executed = super.onOptionsItemSelected(item);
        }
        return executed;
    }

    private void setupNavigationBar(ViewGroup root){
        // Add the navigation bar to the root layout, vertically centered
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                              ViewGroup.LayoutParams.WRAP_CONTENT,
                              ViewGroup.LayoutParams.WRAP_CONTENT,
                              Gravity.CENTER_VERTICAL);

        mNavigationBar = new NavigationBar(getActivity());
        root.addView(mNavigationBar, params);

        // The switch acts only on the back and forward button ids; clicks reporting any other id
        // do nothing.
        mNavigationBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Button has been pressed
                int count = mPagerAdapter.getCount();
                // With no articles loaded, neither button moves; with 5 articles on index 4,
                // forward is ignored because 4 is not below 4.
                if (count != 0) {
                    int i = mPager.getCurrentItem();
                    switch (v.getId()) {
                    case R.id.btn_back:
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
            }
        });
    }

    /**
     * The adapter calls this after every finished load, so each reload also jumps, without
     * animation, back to mInitialIndex.
     */
    @Override
    public void onLoadDataFinished() {
        // Select proper tab on activity startup and
        // screen rotation event
        mPager.setCurrentItem(mInitialIndex, false);
    }

    @Override
    public void onArticleSelected(ArticleFragment fragment) {
        int index = mPager.getCurrentItem();

        // Delayed send ensures that article has been displayed on the screen
        // If the message would be sent immediately after article selected,
        // the tab could be immediately scrolled again.
        if (!fragment.isRead()) {
            // The index is captured now and compared again after 650 ms, so an article is marked
            // read only if the user is still on that page.
            mHandler.postDelayed(new ArticleReadTask(index), 650);
        }

        // Notify parent activity
        if (mCallback != null) {
            // Passes the zero-based page index and the current article count.
            mCallback.onArticleSelected(index, mPagerAdapter.getCount());
        }
    }

    public void setCallback(ArticlesViewerCallback cb) {
        mCallback = cb;
    }

    public static interface ArticlesViewerCallback {
        void onArticleSelected(int index, int total);
    }

    public String getTitle() {
        return mSection.getTitle();
    }

    /**
     * Repeats the navigation bar's bounds checks for callers outside this fragment.
     */
    public void goBack() {
        int i = mPager.getCurrentItem();
        if (i > 0) {
            mPager.setCurrentItem(i - 1, true);
        }
    }

    public void goForward() {
        int i = mPager.getCurrentItem();
        int count = mPagerAdapter.getCount();
        // With no articles the count is 0, so the check 'i < -1' fails and nothing moves.
        if (i < count - 1) {
            mPager.setCurrentItem(i + 1, true);
        }
    }

    /**
     * Returns true only when the current article page consumed the back press; returns false if no
     * page is primary yet.
     */
    public boolean onBackPressed() {
        ArticleFragment ft = getCurrentFragment();
        return ft != null ? ft.onBackPressed() : false;
    }

    private ArticleFragment getCurrentFragment() {
        // The primary item is the page the pager is currently showing; it is null until the pager
        // has set one.
        return (ArticleFragment)mPagerAdapter.getPrimaryItem();
    }

    private void openPageInBrowser() {
        ArticleFragment ft = getCurrentFragment();
        if (ft != null) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(ft.getShareURL()));
                // If no activity handles the view intent, it is retried through a chooser; an
                // exception from parsing, building or starting it shows an error dialog instead.
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // No system activity can handle intent
                    startActivity(Intent.createChooser(i, "Open URL"));
                }
            } catch (Exception e) {
                String s = Utils.buildErrorMessage("Open URL", false, e);
                DialogFragment dlg = WarningDialog.newInstance(R.string.error_title, s);
                dlg.show(getFragmentManager(), "ErrorDialog");
            }
        }
    }

    private void shareArticleURL() {
        ArticleFragment ft = getCurrentFragment();
        if (ft != null) {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, ft.getTitle());
            i.putExtra(Intent.EXTRA_TEXT, ft.getShareURL());
            // The chooser is always shown, so the user picks the target app each time.
            startActivity(Intent.createChooser(i, "Share URL"));
        }
    }

    private void subscribeArticle() {
        ArticleFragment ft = getCurrentFragment();
        if (ft != null) {
            // Show subscribe fragment
            DialogFragment dlg = SubscribesDialog.newInstance(ft.getArticle());
            dlg.show(getFragmentManager(), "SubscribesDialog");
        }
    }

    private void searchArticles() {
        Intent i = new Intent(getActivity(), SearchActivity.class);
        // Passes the current section under the same key used for this fragment's arguments.
        i.putExtra(TAG_SECTION, mSection);
        startActivity(i);
    }

    private void copyArticleURL() {
        ArticleFragment ft = getCurrentFragment();
        if (ft != null) {
            // Uses the legacy android.text ClipboardManager; setText replaces whatever the
            // clipboard held.
            ClipboardManager clipboard =
                (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(ft.getShareURL());
        }
    }

    private void copyArticleBBCodeURL() {
        ArticleFragment ft = getCurrentFragment();
        if (ft != null) {
            ClipboardManager clipboard =
                (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(ft.getBBCodeURL());
        }
    }

    /**
     * Keeps only the application context, so the task does not hold on to the activity while it
     * runs.
     */
    private class SaveOptionsTask extends AsyncTask<Void, Void, Void> {
        private final Context mContext;

        public SaveOptionsTask(Context context) {
            mContext = context.getApplicationContext();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The options are written before the counters are updated, so the unread counts
            // reflect the rows just saved.
            mPagerAdapter.saveOptions();
            // Update unread counters
            CountersInformer informer = CountersInformer.getInstance(mContext);
            informer.updateCounter(TaskEvent.UPDATE_ARTICLES);
            return null;
        }
    }

    /**
     * Runs on the handler after a delay and marks the current page read only if the pager still
     * shows the index captured at selection.
     */
    private class ArticleReadTask implements Runnable {
        private final int index;

        public ArticleReadTask(int index) {
            this.index = index;
        }

        @Override
        public void run() {
            if (mPager.getCurrentItem() == index) {
                ArticleFragment ft = getCurrentFragment();
                if (ft != null) {
                    ft.setRead(true);
                }
            }
        }

    }
}

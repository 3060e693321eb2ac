package ua.cv.westward.dvoffline.articles.search.list;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import ua.cv.westward.dvoffline.Preferences;
import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.types.Article;
import ua.cv.westward.dvoffline.types.ArticlesViewOptions;
import ua.cv.westward.dvoffline.types.Section;
import ua.cv.westward.dvoffline.utils.Utils;

/**
 * Fragment to show list of found articles.
 */
public class SearchListFragment extends SherlockFragment
    implements LoaderManager.LoaderCallbacks<List<Article>>
{
    /**
     * The host activity must implement this interface; onAttach() checks it.
     */
    public static interface Callbacks {
        /**
         * Called when user chooses article.
         *
         * @param index Article index.
         * @param total Number of found articles.
         * @param article The article chosen.
         */
        public void onArticleSelected(int index, int total, Article article);

        /**
         * Called when search is finished.
         *
         * @param articleCount Number of found articles.
         */
        public void onSearchFinished(int articleCount);
    }

    private static final String TAG_SECTION = "Section";

    private static final String TAG_SEARCH_STARTED = "Started";
    private static final String TAG_SEARCH_PERFORMED = "Performed";
    private static final String TAG_QUERY = "Query";
    private static final String TAG_WEB_SEARCH = "Web";
    /** Argument to force a new search */
    private static final String TAG_FORCE_QUERY = "ForceQuery";


    /**
     * Reference to the activity that implements
     * SearchListFragment.Callbacks.
     */
    private SearchListFragment.Callbacks mCallbacks;
    /** Section which articles are searched in */
    private Section mSection;
    /**
     * Resource id of the section icon. It is resolved once in onCreate() and passed to every list
     * adapter.
     */
    private int mSectionIconId;
    /** Whether to use Web for searching or only local articles */
    private boolean mWebSearch;
    /** View options */
    private ArticlesViewOptions mViewOptions;
    /** List to show found articles. */
    private ListView mListView;
    /** Empty view, shown as list empty view. */
    private TextView mEmptyView;
    /** Progress bar to show progress of web search */
    private ProgressBar mProgressBar;
    /** Flag indicating whether the search is being performed now or not */
    private boolean mSearchStarted = false;
    /**
     * Flag indicating whether search was performed already or not.
     * The value is necessary to make a difference between when
     * SearchListLoader.loadInBackground() must really search articles and when
     * it must only return items saved in the SearchDataFragment.
     */
    private boolean mSearchPerformed = false;
    /** String to search in article's text/subject/annotation */
    private String mSearchQuery;


    /**
     * The section argument is required: onCreate() reads it and its icon without a null check.
     */
    public static SearchListFragment newInstance(Section section) {
        SearchListFragment ft = new SearchListFragment();
        Bundle args = new Bundle();
        args.putParcelable(TAG_SECTION, section);
        ft.setArguments(args);
        return ft;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Item clicks and onLoadFinished() call mCallbacks without a null check. They rely on this
        // check and on running only while the fragment is attached.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Owner activity must implement Callbacks interface");
        }
        mCallbacks = (Callbacks)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Preferences prefs = Preferences.getInstance(getActivity());
        mViewOptions = prefs.getArticlesViewOptions();
        mSection = getArguments().getParcelable(TAG_SECTION);
        mSectionIconId = Utils.getDrawable(getActivity(), mSection.getIcon());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.search_list_fragment, container, false);
        mListView = (ListView)v.findViewById(R.id.listview);
        mEmptyView = (TextView)v.findViewById(R.id.empty_view);
        mProgressBar = (ProgressBar)v.findViewById(R.id.progress_line);
        // Both start hidden; onActivityCreated() shows the bar again for a search that was running
        // when the state was saved, and onLoadFinished() the empty view.
        mEmptyView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The activity gets the clicked position together with the item count of the list.
                int total = mListView.getCount();
                Article article = (Article)parent.getItemAtPosition(position);
                mCallbacks.onArticleSelected(position, total, article);
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            mSearchQuery = savedInstanceState.getString(TAG_QUERY);
            mWebSearch = savedInstanceState.getBoolean(TAG_WEB_SEARCH);
            // A search still running when the state was saved brings the progress bar back below.
            mSearchStarted = savedInstanceState.getBoolean(TAG_SEARCH_STARTED);
            mSearchPerformed = savedInstanceState.getBoolean(TAG_SEARCH_PERFORMED);
        }

        // Show or hide controls
        if (mSearchStarted) {
            // mProgressBar is shown only when search is started
            mProgressBar.setVisibility(View.VISIBLE);
        }

        // Initialize or restore loader that loads data from SearchDataFragment.
        if (mSearchPerformed) {
            // These rebuilt args carry no TAG_FORCE_QUERY. If a new loader has to be created, it
            // asks the data fragment with forceQuery false, so saved results are returned instead
            // of a new search. The query here is mSearchQuery as the user typed it.
            Bundle args = new Bundle();
            args.putString(TAG_QUERY, mSearchQuery);
            args.putBoolean(TAG_WEB_SEARCH, mWebSearch);
            // Nothing is loaded before the first setQuery(), because mSearchPerformed is false
            // until a loader has been created.
            getLoaderManager().initLoader(0, args, this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(TAG_QUERY, mSearchQuery);
        outState.putBoolean(TAG_WEB_SEARCH, mWebSearch);
        outState.putBoolean(TAG_SEARCH_STARTED, mSearchStarted);
        outState.putBoolean(TAG_SEARCH_PERFORMED, mSearchPerformed);
    }

    @Override
    public Loader<List<Article>> onCreateLoader(int loaderId, Bundle args) {
        // Any loader creation marks the search as performed. onSaveInstanceState() keeps this
        // flag, so the loader is reconnected after recreation.
        mSearchPerformed = true;
        String query = args.getString(TAG_QUERY);
        boolean webSearch = args.getBoolean(TAG_WEB_SEARCH);
        // A missing key reads as false.
        boolean forceLoad = args.getBoolean(TAG_FORCE_QUERY);
        return  new SearchListLoader(this, mSection, query, webSearch, forceLoad);
    }

    @Override
    public void onLoadFinished(Loader<List<Article>> loader, List<Article> data) {
        // The search is over. Clearing the flag keeps a recreated fragment from showing the
        // progress bar again.
        mSearchStarted = false;
        mProgressBar.setVisibility(View.GONE);
        if (data != null && data.size() > 0) {
            setMessage(null);
            mListView.setAdapter(
                new SearchListAdapter(getActivity(), mViewOptions, mSectionIconId, data)
            );
            mCallbacks.onSearchFinished(data.size());
        } else {
            String s = getString(R.string.msg_search_no_results);
            // The message shows the query as typed, not the URL-encoded one.
            setMessage(String.format(s, mSearchQuery));
            mListView.setAdapter(null);
            mCallbacks.onSearchFinished(0);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Article>> loader) {
        mProgressBar.setVisibility(View.GONE);
        mListView.setAdapter(null);
    }

    /**
     * mSearchQuery keeps the raw text for messages and saved state. For a web search the loader
     * gets the query URL-encoded in windows-1251; for example, a space becomes "+".
     */
    public void setQuery(String query, boolean webSearch) {
        mSearchQuery = query;
        mWebSearch = webSearch;
        try {
            Bundle args = new Bundle();
            args.putString(TAG_QUERY, webSearch ? URLEncoder.encode(query, "windows-1251") : query);
            args.putBoolean(TAG_WEB_SEARCH, webSearch);
            // Force a new search instead of returning saved results
            args.putBoolean(TAG_FORCE_QUERY, true);
            // These are set only after encoding succeeded. If encoding fails, no search starts and
            // the progress bar stays as it was.
            mSearchStarted = true;
            mProgressBar.setVisibility(View.VISIBLE);
            // restartLoader() drops any running loader and starts a new one with these args, while
            // initLoader() would reuse the old results.
            getLoaderManager().restartLoader(0, args, this);
        } catch (UnsupportedEncodingException e) {
            setMessage("Can't encode entered string into URL with Windows-1251 encoding.\n"
                + e.getMessage());
        }
    }

    public void clear() {
        // Only the list is emptied; the message, flags and loader are left as they are.
        mListView.setAdapter(null);
    }

    private void setMessage(String msg) {
        // A null or empty message hides the empty view.
        if (!Utils.isEmpty(msg)) {
            mEmptyView.setText(msg);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setText(null);
            mEmptyView.setVisibility(View.GONE);
        }
    }
}

/*
 * Fragment showing a forum's topics in a pull-to-refresh list, fed by TopicsAsyncLoader under
 * loader id 0. Its arguments, set by newInstance, hold the URL pattern, the forum id and the topic
 * count the forum reports. onActivityCreated reads them before creating the loader, because
 * onCreateLoader needs the URL and the id. Pulling from the list's end asks the loader for the
 * next batch, while reload starts again from the first batch. A row click marks the topic as
 * visited, recolors that row and reports the topic to the target fragment.
 */
package ua.cv.westward.dvoffline.forum.topics;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.forum.ForumTopic;
import ua.cv.westward.dvoffline.types.Reloadable;

public class TopicsListFragment extends SherlockListFragment implements
        LoaderManager.LoaderCallbacks<List<ForumTopic>>,
        PullToRefreshBase.OnRefreshListener<ListView>, Reloadable {

    private static final String TAG_URL = "Url";
    private static final String TAG_FORUM_ID = "ForumId";
    private static final String TAG_TOPICS_COUNT = "TopicsCount";

    private int mForumId;

    private int mTopicsCount;

    private String mForumPageUrl;

    private PullToRefreshListView mPullToRefreshView;
    private View mEmptyView;

    public interface Callbacks {
        void onTopicSelected(ForumTopic topic);
    }

    /**
     * Starts as the no-op callbacks and returns to them on detach, so clicks never need a null
     * check.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onTopicSelected(ForumTopic topic) {
        }
    };

    public TopicsListFragment() {
    }

    /**
     * Parameters go into the arguments Bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static TopicsListFragment newInstance(String forumPageUrl, int forumId,
            int topicsCount) {
        TopicsListFragment fragment = new TopicsListFragment();
        Bundle args = new Bundle();
        args.putString(TAG_URL, forumPageUrl);
        args.putInt(TAG_FORUM_ID, forumId);
        args.putInt(TAG_TOPICS_COUNT, topicsCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The target fragment must implement this fragment's callbacks.
        Fragment targetFragment = getTargetFragment();
        if ((targetFragment == null) || !(targetFragment instanceof Callbacks)) {
            throw new IllegalStateException("Owner must implement fragment's callbacks");
        }

        mCallbacks = (Callbacks) targetFragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mCallbacks = sDummyCallbacks;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.topics_list_fragment, container, false);
        mPullToRefreshView = (PullToRefreshListView) v.findViewById(R
                .id.pull_to_refresh_listview);
        mEmptyView = v.findViewById(R.id.empty_view);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle params = getArguments();
        mForumPageUrl = params.getString(TAG_URL);
        mForumId = params.getInt(TAG_FORUM_ID);
        mTopicsCount = params.getInt(TAG_TOPICS_COUNT);

        mPullToRefreshView.setOnRefreshListener(this);
        // With 20 or fewer topics pulling is off from the start, and every load result sets the
        // mode again from the loaded size.
        if (mTopicsCount <= 20) {
            mPullToRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
        }
        setListAdapter(new TopicsListAdapter(getActivity()));

        // initLoader reuses an existing loader 0, with its cached topics, and only creates one
        // through onCreateLoader when none exists.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ForumTopic topic = (ForumTopic) getListView().getItemAtPosition(position);
        if (topic != null) {
            // The visit date is updated first, so updateData gives the row the read color whenever
            // the last post came before this new visit time.
            topic.updateLastVisitDate();
            ((TopicListItem) v).updateData(topic);
            mCallbacks.onTopicSelected(topic);
        }
    }

    @Override
    public Loader<List<ForumTopic>> onCreateLoader(int id, Bundle bundle) {
        return new TopicsAsyncLoader(getActivity(), mForumPageUrl, mForumId);
    }

    @Override
    public void onLoadFinished(Loader<List<ForumTopic>> loader,
            List<ForumTopic> topics) {
        // The pull indicator is ended for any finished load, not only for loads started by a pull.
        if (mPullToRefreshView.isRefreshing()) {
            mPullToRefreshView.onRefreshComplete();
        }
        TopicsListAdapter adapter = (TopicsListAdapter) getListAdapter();
        if ((topics != null) && (topics.size() > 0)) {
            adapter.setData(topics);
            // Once the list holds as many topics as the forum reported, there is nothing left to
            // pull; a reload of the first page turns the pull on again.
            mPullToRefreshView.setMode(topics.size() >= mTopicsCount
                    ? PullToRefreshBase.Mode.DISABLED : PullToRefreshBase.Mode.PULL_FROM_END);
        } else {
            // A null or empty result clears the adapter and shows the empty view.
            adapter.setData(null);
            getListView().setEmptyView(mEmptyView);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<ForumTopic>> loader) {
        // On loader reset, any pull indicator is stopped and the rows built on the old data are
        // dropped.
        if (mPullToRefreshView.isRefreshing()) {
            mPullToRefreshView.onRefreshComplete();
        }
        ((TopicsListAdapter) getListAdapter()).setData(null);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Loader 0 is always the TopicsAsyncLoader made in onCreateLoader, so the cast holds, and
        // the grown list arrives through onLoadFinished.
        Loader<List<ForumTopic>> loader = getLoaderManager().getLoader(0);
        ((TopicsAsyncLoader) loader).loadNextPage();
    }

    @Override
    public void reload() {
        // Restarting replaces the loader together with its cached topics, so loading begins again
        // from offset 0.
        getLoaderManager().restartLoader(0, null, this);
    }

}

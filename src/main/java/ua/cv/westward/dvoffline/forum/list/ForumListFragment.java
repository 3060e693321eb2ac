/*
 * Shows the forums under one parent id, or the root list when the id is -1, filled from a
 * ForumCursorLoader that always runs as loader 0. Every reload, hide or show-all goes through
 * restartLoader with a command bundle, so the database change and the new cursor arrive together
 * in onLoadFinished. A long click starts a contextual action mode that switches the list to
 * multiple choice; its menu hides the checked forums or shows all hidden ones again.
 * Pull-to-refresh only asks the owner to reload, and the indicator stops when the shared
 * ActionInformer reports an update or a stop.
 */
package ua.cv.westward.dvoffline.forum.list;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Observable;
import java.util.Observer;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.forum.ForumCategory;
import ua.cv.westward.dvoffline.informer.ActionInformer;
import ua.cv.westward.dvoffline.informer.TaskEvent;
import ua.cv.westward.dvoffline.types.Reloadable;

/**
 * It displays a list of forum categories with pull-to-refresh feature.
 */
public class ForumListFragment extends SherlockListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, ActionMode.Callback, AdapterView.OnItemLongClickListener,
        Reloadable, PullToRefreshBase.OnRefreshListener<ListView> {

    /**
     * Key for the parent id in both the creation arguments and the saved state.
     */
    private final static String TAG_PARENT_ID = "ParentID";

    public interface Callbacks {
        void onForumSelected(ForumCategory category);

        void onReloadRequested();
    }

    private final static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onForumSelected(ForumCategory category) {
        }

        @Override
        public void onReloadRequested() {
        }
    };

    /**
     * Replaced by the target fragment on attach and reset to the no-op set on detach.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    private ActionInformer mActionInformer;

    private PullToRefreshListView mPullToRefreshView;

    /**
     * -1 selects the root list and a RootCursorAdapter; any other value selects a
     * SubCursorAdapter.
     */
    private int mParentID;

    private ActionMode mActionMode;

    /**
     * Raw list position of the long-pressed row, header views included; it is checked as soon as
     * the action mode is created.
     */
    private int mActionModeInitialPosition;

    private View mEmptyView;

    public static ForumListFragment newInstance(int parentId) {
        final ForumListFragment fragment = new ForumListFragment();
        final Bundle args = new Bundle();
        args.putInt(TAG_PARENT_ID, parentId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The owner is the target fragment, not the activity, so setTargetFragment must be called
        // before this fragment attaches, otherwise attach throws.
        final Fragment f = getTargetFragment();
        if (f instanceof Callbacks) {
            mCallbacks = (Callbacks) f;
        } else {
            throw new IllegalStateException("Owner must implement fragment's callbacks");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.forum_list_fragment, container, false);
        mPullToRefreshView = (PullToRefreshListView) v.findViewById(R.id.pull_to_refresh_listview);
        mEmptyView = v.findViewById(R.id.empty_view);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // First creation reads the id from the arguments, with -1 as the default. Recreation takes
        // the id saved in onSaveInstanceState, which showListForBaseID may have changed.
        if (savedInstanceState == null) {
            setupListView(getArguments().getInt(TAG_PARENT_ID, -1));
        } else {
            setupListView(savedInstanceState.getInt(TAG_PARENT_ID));
        }

        mPullToRefreshView.setOnRefreshListener(this);
        getListView().setOnItemLongClickListener(this);

        // The informer is fetched here but observed only between onStart and onStop.
        mActionInformer = ActionInformer.
                getInstance(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Bundle args = new Bundle();
        args.putChar(ForumCursorLoader.TAG_COMMAND,
                ForumCursorLoader.CMD_LOAD);
        args.putInt(ForumCursorLoader.TAG_PARENT_ID, mParentID);

        // mParentID has already been set by onViewCreated, which runs earlier. If loader 0 already
        // exists, as after a configuration change, initLoader keeps it and ignores these
        // arguments.
        getLoaderManager().initLoader(0, args, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events posted while the fragment is stopped do not reach it, so no reload runs for them.
        mActionInformer.addObserver(onActionInformerUpdated);
    }

    @Override
    public void onStop() {
        super.onStop();
        mActionInformer.deleteObserver(onActionInformerUpdated);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(TAG_PARENT_ID, mParentID);
    }

    @Override
    public void onListItemClick(ListView lv, View v, int position, long id) {
        // While the action mode is on, a click only changes the row's check, so no forum is
        // opened.
        if (mActionMode == null) {
            final CursorAdapter adapter = (CursorAdapter) getListAdapter();
            // List positions count the header views of the pull-to-refresh list, but adapter
            // positions do not; with one header, position 3 is adapter row 2.
            final int hc = lv.getHeaderViewsCount();
            final ForumCategory cat = (ForumCategory) adapter.getItem(position -
                    hc);
            if (cat != null) {
                mCallbacks.onForumSelected(cat);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {
        // Returning false leaves a long click during an active action mode unhandled, so no second
        // mode starts.
        if (mActionMode != null) {
            return false;
        }
        mActionModeInitialPosition = position;
        mActionMode = getSherlockActivity().startActionMode(this);
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        return new ForumCursorLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        final CursorAdapter adapter = (CursorAdapter) getListAdapter();
        // A null or empty cursor clears the adapter and shows the empty view instead of a blank
        // list.
        if (cursor != null && cursor.getCount() > 0) {
            adapter.changeCursor(cursor);
        } else {
            adapter.changeCursor(null);
            getListView().setEmptyView(mEmptyView);
        }
    }

    /**
     * When cursor will be closed, listView should be informed
     * that data-source is not accessible.
     *
     * @param loader Loader instance
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ((CursorAdapter) getListAdapter()).changeCursor(null);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Entering action mode turns on multiple choice and checks the row that was long-pressed.
        mode.getMenuInflater().inflate(R.menu.forum_list_fragment_action, menu);
        final ListView lv = getListView();
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lv.setItemChecked(mActionModeInitialPosition, true);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // false: the menu never needs updating after it is created.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Menu actions use the loader manager and the list view, so they are ignored once the
        // fragment is detached.
        if (!isAdded()) {
            return false;
        }

        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.menu_action_hide: {

                hideCategories();
                handled = true;

            }
            break;

            case R.id.menu_action_show_all: {

                showAllCategories();
                handled = true;

            }
            break;

        }

        return handled;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mActionMode = null;
        final ListView lv = getListView();
        lv.clearChoices();
        // Rebind the visible items so that their checked state is cleared.
        final CursorAdapter adapter = (CursorAdapter) getListAdapter();
        adapter.notifyDataSetChanged();
        lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Hiding this fragment's menu also ends any open action mode.
        if (!menuVisible) {
            if (mActionMode != null) {
                mActionMode.finish();
            }
        }
    }

    /**
     * Current parent id, -1 for the root list.
     */
    public int getBaseID() {
        return mParentID;
    }

    /**
     * Switches the list in place to another parent. A new empty adapter of the matching kind is
     * set first, then loader 0 restarts with a plain load for that id.
     */
    public void showListForBaseID(int parentID) {
        setupListView(parentID);

        final Bundle args = new Bundle();
        args.putChar(ForumCursorLoader.TAG_COMMAND,
                ForumCursorLoader.CMD_LOAD);
        args.putInt(ForumCursorLoader.TAG_PARENT_ID, parentID);

        getLoaderManager().restartLoader(0, args, this);
    }

    private void hideCategories() {
        // null means nothing is checked, so the database is left alone, but the action mode is
        // still closed.
        final int[] categories = getCheckedCategories();
        if (categories != null) {
            final Bundle args = new Bundle();
            // The loader sets the hide bit on each listed record before it queries, so the hidden
            // rows disappear in the same load.
            args.putChar(ForumCursorLoader.TAG_COMMAND,
                    ForumCursorLoader.CMD_HIDE_LOAD);
            args.putInt(ForumCursorLoader.TAG_PARENT_ID, mParentID);
            args.putIntArray(ForumCursorLoader.TAG_CATEGORIES, categories);
            getLoaderManager().restartLoader(0, args, this);
        }
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    private void showAllCategories() {
        final Bundle args = new Bundle();
        args.putChar(ForumCursorLoader.TAG_COMMAND,
                ForumCursorLoader.CMD_SHOW_LOAD);
        args.putInt(ForumCursorLoader.TAG_PARENT_ID,
                mParentID);
        getLoaderManager().restartLoader(0, args, this);
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * Implements behaviour defined by {@link Reloadable} interface.
     */
    @Override
    public void reload() {
        // A plain load re-reads the current parent's rows and changes nothing in the database.
        final Bundle args = new Bundle();
        args.putChar(ForumCursorLoader.TAG_COMMAND,
                ForumCursorLoader.CMD_LOAD);
        args.putInt(ForumCursorLoader.TAG_PARENT_ID, mParentID);

        getLoaderManager().restartLoader(0, args, this);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Nothing is fetched here. The indicator keeps spinning until the observer below sees
        // UPDATE_FORUMS or STOP.
        mCallbacks.onReloadRequested();
    }

    /**
     * Runs for each event the ActionInformer posts while this fragment is started.
     */
    Observer onActionInformerUpdated = new Observer() {

        @Override
        public void update(Observable observable, Object data) {

            // The informer's data is expected to be a TaskEvent.
            final TaskEvent event = (TaskEvent) data;

            // Only a forum update changes the list, so only it triggers a reload; STOP just ends
            // the refresh indicator.
            if (event == TaskEvent.UPDATE_FORUMS) {
                reload();
            }

            if (event == TaskEvent.UPDATE_FORUMS || event == TaskEvent.STOP) {
                if (mPullToRefreshView.isRefreshing()) {
                    mPullToRefreshView.onRefreshComplete();
                }
            }

        }
    };

    /**
     * Sets the list adapter that fits the given parent category.
     *
     * @param parentID Parent category id, -1 for the root list
     */
    private void setupListView(int parentID) {
        mParentID = parentID;

        if (parentID == -1) {
            // Adapters start without a cursor; onLoadFinished supplies one.
            setListAdapter(new RootCursorAdapter(getActivity(), null));
        } else {
            setListAdapter(new SubCursorAdapter(getActivity(), null));
        }
    }

    private int[] getCheckedCategories() {
        final ListView lv = getListView();
        final SparseBooleanArray positions = lv.getCheckedItemPositions();
        final int size = positions.size();
        // Unchecked items remain in the array with a false value
        int checkedCount = 0;
        // The first pass counts only the true entries, so the result array can be sized exactly.
        for (int i = 0; i < size; i++) {
            if (positions.valueAt(i)) {
                checkedCount++;
            }
        }
        int[] result = null;
        if (checkedCount != 0) {
            final int hc = lv.getHeaderViewsCount();
            final CursorAdapter adapter = (CursorAdapter) getListAdapter();
            result = new int[checkedCount];
            int index = 0;
            for (int i = 0; i < size; i++) {
                if (!positions.valueAt(i)) {
                    continue;
                }
                // Checked keys are list positions, so the header views are subtracted. With keys 1
                // and 3 true, key 2 false and one header, adapter rows 0 and 2 are read and their
                // record ids fill the two-slot result.
                final int position = positions.keyAt(i) - hc;
                final ForumCategory category = (ForumCategory) adapter.getItem(position);
                result[index++] = category.getRecordId();
            }
        }
        return result;
    }

}

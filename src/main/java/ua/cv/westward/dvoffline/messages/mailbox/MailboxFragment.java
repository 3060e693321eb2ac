/*
 * Shows one message feed as a pull-to-refresh list backed by a loader cursor. The user can open a
 * message, or long-click to check several rows and send a command about them. The feed name comes
 * from the arguments, picks the loader query and the action menu, and can be swapped later through
 * setMailbox. ListView positions include header views, so each path that turns a position into a
 * cursor row subtracts the header count first. The informer observer is registered in onStart and
 * removed in onStop, and only ends a user-started refresh; leaving an inbox with new messages
 * starts a background update of the stored flags.
 */
package ua.cv.westward.dvoffline.messages.mailbox;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.helper.net.HttpHelper;
import ua.cv.westward.dvoffline.informer.ActionInformer;
import ua.cv.westward.dvoffline.informer.TaskEvent;
import ua.cv.westward.dvoffline.informer.counter.CountersInformer;
import ua.cv.westward.dvoffline.messages.ApiCommandTask;
import ua.cv.westward.dvoffline.messages.MailMessage;
import ua.cv.westward.dvoffline.messages.MessagesCursorLoader;
import ua.cv.westward.dvoffline.messages.MessagesFeed;
import ua.cv.westward.dvoffline.messages.SiteMessage;
import ua.cv.westward.dvoffline.messages.viewer.MailViewerActivity;
import ua.cv.westward.dvoffline.utils.Commands;
import ua.cv.westward.dvoffline.utils.UiUtils;

/**
 * The fragment for read mail.
 * 
 */
public class MailboxFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        MailboxSelectDialog.Callbacks, PullToRefreshBase.OnRefreshListener<ListView> {

    /**
     * Argument key for the boolean that onCreate copies into mAutoOpen.
     */
    public static final String TAG_AUTO_OPEN = "AutoOpen";

    /**
     * Argument key holding a MessagesFeed constant name, turned back into the enum with valueOf in
     * onCreate.
     */
    public static final String TAG_FEED_NAME = "FeedName";

    private ActionInformer mActionInformer;

    /**
     * Non-null only while the contextual action bar is shown; the click listeners test it to
     * choose between opening a message and selecting rows.
     */
    private ActionMode mActionMode;

    /**
     * Value the next Select All applies to every row; each long click sets it to true, so the
     * first tap checks everything and later taps alternate.
     */
    private boolean mActionModeCheckAll;

    /**
     * Raw ListView position of the long-clicked row, headers included, which is checked when the
     * action mode is created.
     */
    private int mActionModeInitialPosition;

    /**
     * When true, the first loaded row is opened once; onLoadFinished then clears it so later
     * reloads do not open it again.
     */
    private boolean mAutoOpen;

    private TextView mEmptyView;

    /**
     * Current feed, read by onCreateLoader, the action menu choice, showMessage and the read
     * toggle, so changing it needs a loader restart as setMailbox does.
     */
    private MessagesFeed mFeed;

    private MailboxAdapter mListAdapter;

    private PullToRefreshListView mPullToRefreshView;

    /**
     * Observer to process events from ActionInformer for UI changes updating.
     */
    Observer onActionInformerUpdated = new Observer() {

        @Override
        public void update(Observable observable, Object data) {
            // Expects the informer to pass a TaskEvent as the data argument.
            TaskEvent event = (TaskEvent) data;

            // stop refresher if created by user
            if (((event == TaskEvent.STOP) || (event == TaskEvent.UPDATE_MAIL))
                    && mPullToRefreshView.isRefreshing()) {
                // Because of the isRefreshing test, events that arrive when no pull is in progress
                // leave the list untouched.
                mPullToRefreshView.onRefreshComplete();
            }

        }
    };

    /**
     * Drives multi-select: creating the mode switches the list to multiple choice, and destroying
     * it switches back and drops every check.
     */
    private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            int menuRes;
            // Inbox and deleted feeds get their own action menus; every other feed shares one.
            switch (mFeed) {
                case inbox:
                    menuRes = R.menu.mailbox_inbox_action;
                    break;
                case deleted:
                    menuRes = R.menu.mailbox_basket_action;
                    break;
                default:
                    menuRes = R.menu.mailbox_other_action;
            }
            inflater.inflate(menuRes, menu);

            ListView lv = mPullToRefreshView.getRefreshableView();
            // Must come before setItemChecked, which does nothing while the list is in
            // CHOICE_MODE_NONE.
            lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            lv.setItemChecked(mActionModeInitialPosition, true);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Each handled item yields true so the click counts as consumed; unknown ids leave it
            // false.
            boolean result = false;
            if (isAdded()) { // Ignore clicks when fragment is not attached
                switch (item.getItemId()) {
                    case R.id.menu_action_read:
                        switchReadSelected();
                        result = true;
                        break;
                    case R.id.menu_action_move_to:
                        moveSelected();
                        result = true;
                        break;
                    case R.id.menu_action_delete:
                        deleteSelected();
                        result = true;
                        break;
                    case R.id.menu_action_undelete:
                        emailUndeleteSelected();
                        result = true;
                        break;
                    case R.id.menu_action_email_delete:
                        emailDeleteSelected();
                        result = true;
                        break;
                    case R.id.menu_action_select_all:
                        switchCheckedAll();
                        result = true;
                    default:
                        break;
                }
            }
            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the reference lets single clicks open messages again and lets the next long
            // click start a new mode.
            mActionMode = null;

            ListView lv = mPullToRefreshView.getRefreshableView();
            lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
            // Clearing the choices and notifying the adapter redraws the rows as unchecked.
            lv.clearChoices();
            mListAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Builds a fragment instance.
     * 
     * @param feedName Feed to display messages from.
     * @param autoOpen Flag whether to automatically open first item.
     */
    public static MailboxFragment newInstance(String feedName, boolean autoOpen) {
        // Values travel in the arguments bundle, so they are available again when the system
        // recreates the fragment.
        MailboxFragment f = new MailboxFragment();

        Bundle args = new Bundle();
        args.putString(TAG_FEED_NAME, feedName);
        args.putBoolean(TAG_AUTO_OPEN, autoOpen);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActionInformer = ActionInformer.getInstance(getActivity());

        // Init feed fields from arguments
        Bundle args = getArguments();
        // valueOf throws if the stored name matches no MessagesFeed constant, so callers must pass
        // a constant's exact name.
        mFeed = MessagesFeed.valueOf(args.getString(TAG_FEED_NAME));
        mAutoOpen = args.getBoolean(TAG_AUTO_OPEN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.mailbox_fragment, container, false);

        mPullToRefreshView = (PullToRefreshListView) v.findViewById(R.id.pull_to_refresh_listview);

        mEmptyView = (TextView) v.findViewById(R.id.empty_view);

        mPullToRefreshView.setOnRefreshListener(this);

        // Init list
        ListView lv = mPullToRefreshView.getRefreshableView();
        // The adapter starts with no cursor; onLoadFinished supplies one.
        mListAdapter = new MailboxAdapter(getActivity(), null);
        lv.setAdapter(mListAdapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mActionMode == null) {
                    // Single click
                    int hc = ((ListView) parent).getHeaderViewsCount();
                    // Click positions count header views: with one header, a click at position 1
                    // opens cursor row 0.
                    showMessage(position - hc);
                }
            }
        });
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean result = false;

                // Only the first long click starts the mode; once it is active this returns false
                // and rows are toggled by ordinary clicks.
                if (mActionMode == null) {
                    // Not already in multiselect
                    result = true;

                    // Offline, the long click is still consumed, but only a toast is shown and no
                    // mode starts.
                    if (HttpHelper.isConnected(getActivity())) {
                        // Check current item (if user long clicked it)
                        mActionModeInitialPosition = position;

                        // User need to Select All items
                        mActionModeCheckAll = true;

                        // Start the CAB using the ActionMode.Callback defined
                        // above
                        mActionMode = getSherlockActivity().startActionMode(mActionModeCallback);
                    }

                    else {
                        UiUtils.showToast(getActivity(), R.string.msg_no_connection);
                    }
                }

                return result;
            }
        });

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Check messages count in DB and in informer.
        int adapterMsgCount = mListAdapter.getCount();
        // Differing counts mean the stored list may have changed while the fragment was stopped,
        // so the loader is restarted; equal counts let initLoader reuse the existing loader and
        // its last data.
        int informerMsgCount = mActionInformer.getTotalMessagesCount();
        if (adapterMsgCount != informerMsgCount) {
            // Counts differ, need to reload cursor.
            refresh();
        }
        else {
            // Create loader to populate list with data
            getLoaderManager().initLoader(0, null, this);
        }

        // Paired with deleteObserver in onStop, so the informer holds no reference to this
        // observer while the fragment is stopped.
        mActionInformer.addObserver(onActionInformerUpdated);
    }

    @Override
    public void onPause() {
        super.onPause();

        // If select dialog is opened.
        MailboxSelectDialog dlg = (MailboxSelectDialog) getFragmentManager().findFragmentByTag(
                "SelectMailbox");
        // The lookup uses the tag moveSelected shows the dialog under, and the dialog is dismissed
        // on every pause.
        if (dlg != null) {
            // Cancel it
            dlg.dismiss();
        }

        // Remove new flags for inbox when leaving it
        boolean isInbox = mFeed == MessagesFeed.inbox;
        // Only the inbox triggers the reset, and only when the informer reports new messages.
        if (isInbox && mActionInformer.hasNewMessages()) {
            // The task is given the activity but keeps only its application context.
            new ResetNewFlagsTask(getActivity()).execute();
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        mActionInformer.deleteObserver(onActionInformerUpdated);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // request code is not compared here

        if (resultCode == 1) {
            // Need to refresh messages: the viewer has changed the stored ones, and the sync
            // reloads the list only when the site differs from them
            refresh();
            Commands.syncMailboxes(getActivity());
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // Reads mFeed when the loader is built, so a new feed needs restartLoader rather than
        // initLoader.
        return new MessagesCursorLoader(getActivity(), mFeed.getType(), SiteMessage.OPTION_NO_FLAGS);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null or empty cursor empties the adapter and attaches the empty view instead.
        if (cursor == null || cursor.getCount() <= 0) {
            // no message in DB

            // show text and icon
            mListAdapter.changeCursor(null);
            mPullToRefreshView.setEmptyView(mEmptyView);

        }
        else {
            // DB contain some messages

            // Update Adapter or initialize.
            mListAdapter.changeCursor(cursor);

            // Opens row 0 once, after the first non-empty load.
            if (mAutoOpen) {
                showMessage(0);
                mAutoOpen = false;
            }

        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mListAdapter.changeCursor(null);
    }

    @Override
    public void onMailboxSelected(String mailbox) {
        String cmd;
        // Only the tasks and ark feeds map to a command; any other name returns and leaves the
        // selection as it is.
        if (mailbox.equals(MessagesFeed.tasks.name()))
            cmd = "task";
        else if (mailbox.equals(MessagesFeed.ark.name()))
            cmd = "ark";
        else
            return;

        // Read before cancelActionMode, because ending the mode clears the checked positions.
        List<MailMessage> list = getCheckedMessages();

        if (list == null) {
            return;
        }

        if (!HttpHelper.isConnected(getActivity())) {
            UiUtils.showToast(getActivity(), R.string.msg_no_connection);
            return;
        }

        ApiCommandTask task = new ApiCommandTask(getActivity());
        task.execute("all", cmd, list);
        // The mode ends only after the task starts; on the early returns above it stays open and
        // the selection survives.
        cancelActionMode();
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Syncs only this feed; the pull spinner is ended by the informer observer on STOP or
        // UPDATE_MAIL.
        Commands.syncMailbox(getActivity(), mFeed.name());
    }

    public void setMailbox(MessagesFeed feed) {
        mFeed = feed;
        // A restart is needed because the running loader was built with the previous feed's type.
        getLoaderManager().restartLoader(0, null, this);
    }
    
    /**
     * Starts message viewer activity.
     * 
     * @param position Position of message in list to display.
     */
    private void showMessage(int position) {
        // The viewer gets the feed name and row position rather than an id; a result code of 1
        // from it triggers the refresh in onActivityResult.
        Intent i = new Intent(getActivity(), MailViewerActivity.class);
        i.putExtra("Feed", mFeed.name());
        i.putExtra("Position", position);
        startActivityForResult(i, 1);
    }

    private void deleteSelected() {
        List<MailMessage> list = getCheckedMessages();

        if (list == null) {
            return;
        }

        // Same order as the other commands: list read first, then task started, then mode ended;
        // offline, the selection is kept.
        if (HttpHelper.isConnected(getActivity())) {
            ApiCommandTask task = new ApiCommandTask(getActivity());
            task.execute("all", "del", list);
            cancelActionMode();
        } else {
            UiUtils.showToast(getActivity(), R.string.msg_no_connection);
        }
    }

    private void emailUndeleteSelected() {
        // Same flow as deleteSelected, differing only in the command string.
        List<MailMessage> list = getCheckedMessages();

        if (list == null) {
            return;
        }

        if (HttpHelper.isConnected(getActivity())) {
            ApiCommandTask task = new ApiCommandTask(getActivity());
            task.execute("all", "vostkorz", list);
            cancelActionMode();
        } else {
            UiUtils.showToast(getActivity(), R.string.msg_no_connection);
        }
    }

    private void emailDeleteSelected() {
        // Same flow as deleteSelected, differing only in the command string.
        List<MailMessage> list = getCheckedMessages();

        if (list == null) {
            return;
        }

        if (HttpHelper.isConnected(getActivity())) {
            ApiCommandTask task = new ApiCommandTask(getActivity());
            task.execute("all", "mail", list);
            cancelActionMode();
        } else {
            UiUtils.showToast(getActivity(), R.string.msg_no_connection);
        }
    }

    private void moveSelected() {
        // The dialog reports back through onMailboxSelected, and its tag lets onPause find and
        // dismiss it.
        MailboxSelectDialog dlg = new MailboxSelectDialog();
        dlg.setListener(this);
        dlg.show(getFragmentManager(), "SelectMailbox");
    }

    /**
     * Reloads list.
     */
    public void refresh() {
        // Refresh data in adapter
        // restartLoader() forcedly reloads cursor from DB
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Marks all items as check or uncheck.
     */
    private void switchCheckedAll() {
        // Check or uncheck all items manually
        ListView lv = mPullToRefreshView.getRefreshableView();
        // The count includes header rows; a checked header becomes a negative row in
        // getCheckedMessages and is skipped there.
        int count = lv.getCount();
        for (int i = 0; i < count; i++) {
            lv.setItemChecked(i, mActionModeCheckAll);
        }
        // Flipped after use, so with 5 rows the first tap checks all 5 and the next tap unchecks
        // them.
        mActionModeCheckAll = !mActionModeCheckAll;
    }

    private void switchReadSelected() {
        List<MailMessage> list = getCheckedMessages();

        // Unlike the other commands this also stops on an empty list, since it reads the first
        // element.
        if (list == null || list.isEmpty()) {
            return;
        }

        if (HttpHelper.isConnected(getActivity())) {
            // Read state of the first message decides the command
            MailMessage pm = list.get(0);
            // A mixed selection therefore gets one command for all its rows.
            String s = pm.getOption(SiteMessage.OPTION_UNREAD_MESSAGE) ? "mark" : "umark";
            ApiCommandTask task = new ApiCommandTask(getActivity());
            // Sends the current feed name where the other commands send "all".
            task.execute(mFeed.name(), s, list);
            cancelActionMode();
        } else {
            UiUtils.showToast(getActivity(), R.string.msg_no_connection);
        }
    }

    private void cancelActionMode() {
        // Null when no mode is active, for example when the dialog callback arrives after the mode
        // has ended.
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * @return List with all checked messages, or null if no positions are marked.
     */
    private List<MailMessage> getCheckedMessages() {
        ListView lv = mPullToRefreshView.getRefreshableView();
        // Keys include header views, and the array can hold entries whose value is false.
        SparseBooleanArray positions = lv.getCheckedItemPositions();
        int size = positions.size();

        // Null only when no position has been recorded; an array of only false entries, or a
        // missing cursor, yields an empty list instead.
        if (size == 0) {
            return null;
        }

        int hc = lv.getHeaderViewsCount();

        List<MailMessage> list = new ArrayList<MailMessage>(size);
        DBAdapter.MessageCursorWrapper c = (DBAdapter.MessageCursorWrapper) mListAdapter.getCursor();
        if (c != null) {
            for (int i = 0; i < size; i++) {
                // Unchecked items stay in the array with false value
                if (!positions.valueAt(i)) {
                    continue;
                }
                // With one header, checked key 3 maps to cursor row 2, while header key 0 gives
                // -1, which moveToPosition rejects.
                int position = positions.keyAt(i) - hc;
                if (c.moveToPosition(position)) {
                    // Each message is built from the cursor's current row, so moveToPosition must
                    // succeed first.
                    MailMessage pm = new MailMessage(c);
                    list.add(pm);
                }
            }
        }

        return list;
    }

    /**
     * Called on fragment pause if NEW flags should be removed.
     * 
     */
    private class ResetNewFlagsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Application context, so the background task keeps no reference to the activity.
         */
        private final Context mContext;

        public ResetNewFlagsTask(Context context) {
            mContext = context.getApplicationContext();
        }

        @Override
        protected Void doInBackground(Void... params) {
            DBAdapter dba = DBAdapter.getInstance(mContext);
            SQLiteDatabase db = dba.getDatabase();
            // Clears the bit of value 8 in options on all rows with type 10, in one statement on
            // the worker thread.
            String sql = "UPDATE messages SET options=options&~8 WHERE type=10";
            db.execSQL(sql);

            // Update counters to display.
            CountersInformer informer = CountersInformer.getInstance(mContext);
            // Runs after the update, so the recomputed counters see the cleared flags.
            informer.updateCounter(TaskEvent.UPDATE_MAIL);

            return null;
        }
    }

}

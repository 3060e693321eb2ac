/*
 * Displays the posts of one forum topic, passed in as a parcelable intent extra, and lets the user
 * reply to it. The post list fragment is added on first creation; a reply swaps in the editor
 * fragment on the back stack, and the editor's callback either pops it or reloads the topic in the
 * background and then pops it. While the activity is started, an observer on the action informer
 * shows the indeterminate progress spinner between a task's START event and any later event. The
 * options menu takes its messages item state and action from the same informer.
 */
package ua.cv.westward.dvoffline.forum;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.forum.editor.PostEditorFragment;
import ua.cv.westward.dvoffline.forum.posts.PostListFragment;
import ua.cv.westward.dvoffline.informer.ActionInformer;
import ua.cv.westward.dvoffline.informer.TaskEvent;
import ua.cv.westward.dvoffline.service.LoadTopicTask;
import ua.cv.westward.dvoffline.utils.Commands;

/**
 * Shows list of posts at the specified forum's topic.
 */
public class ForumPostsActivity extends SherlockFragmentActivity implements
        PostListFragment.Callback, PostEditorFragment.Callback {

    // /////////////////////////////////////////////////////////////////////////
    // UI related fields.
    // /////////////////////////////////////////////////////////////////////////

    /** Current displayed topic. */
    private ForumTopic mTopic;

    // /////////////////////////////////////////////////////////////////////////
    // Miscellaneous fields.
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Informer of some background tasks send {@code TaskEvent}.
     */
    private ActionInformer mActionInformer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content exists, so this runs before the
        // fragment is added to the content view; the spinner starts hidden until a task reports
        // START.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setSupportProgressBarIndeterminateVisibility(false);

        // Gets information about topic from activity's parameters.
        mTopic = getIntent().getParcelableExtra("Forum.Topic");
        // Fail fast, because the title, the list fragment and the reply editor all take this
        // topic.
        if (mTopic == null) {
            throw new IllegalStateException(
                    "ForumPostActivity must be called with ForumTopic argument");
        }

        // Sets up action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(0xff212121));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(mTopic.getTitle());

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the existing fragment under the same tag,
        // so adding it again would put a second list on top of the first.
        if (savedInstanceState == null) {
            // Creates new fragment for post list
            Fragment fragment = PostListFragment.newInstance(mTopic);
            // Adds this fragment to the content view.
            fm.beginTransaction().add(android.R.id.content, fragment,
                    "PostListFragment").commit();
        }

        // Gets informer for background tasks.
        mActionInformer = ActionInformer.getInstance(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registered in onStart and removed in onStop, so the spinner is updated only while the
        // activity is visible and the observer is not left attached to the informer after it
        // stops.
        mActionInformer.addObserver(onActionInformerUpdated);
    }

    @Override
    protected void onStop() {
        super.onStop();

        mActionInformer.deleteObserver(onActionInformerUpdated);
    }

    /**
     * Forum's Action Informer run some task.
     */
    Observer onActionInformerUpdated = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // Only START shows the spinner; every other value, including a null payload, hides it.
            TaskEvent event = (TaskEvent) data;
            if (event == TaskEvent.START) {
                // Some background task is started.
                setSupportProgressBarIndeterminateVisibility(true);
            } else {
                // Background task have finished.
                setSupportProgressBarIndeterminateVisibility(false);
            }
        }
    };

    // /////////////////////////////////////////////////////////////////////////
    // Options menu handlers.
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.forum_posts_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The messages item is set from the informer's current action event each time the menu is
        // prepared.
        Commands.setMessageMenuItem(menu, mActionInformer.getActionEvent());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the two handled items; any other item is passed to the superclass.
        boolean result = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            NavUtils.navigateUpFromSameTask(this);
            break;
        case R.id.menu_messages_event:
            Commands.doMessageEventAction(this, mActionInformer
                    .getActionEvent());
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    // /////////////////////////////////////////////////////////////////////////
    // PostListFragment Callback implementation.
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public void onPageSelected(int firstPost, int lastPost, int postsCount) {
        String pageFormat = getString(R.string.post_page_number);
        ActionBar actionBar = getSupportActionBar();
        if (postsCount > 0) {
            // Pages hold 20 posts each.
            int pageCurr = firstPost / 20 + 1;
            int pageLast = postsCount / 20 + 1;
            actionBar.setSubtitle(String.format(Locale.US, pageFormat,
                    pageCurr, pageLast));
        } else {
            actionBar.setSubtitle("");
        }
    }

    @Override
    public void onReplySelected() {
        // Sets up action bar
        getSupportActionBar().setTitle(R.string.forum_editor_title);

        // Initiate fragment for reply to this post.
        Fragment fragment = PostEditorFragment.newInstance(mTopic);

        // Replace the new fragment
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        // Adding this to the back stack lets popBackStack, or the back key, restore the post list
        // when the editor is closed.
        ft.replace(android.R.id.content, fragment, "EditorFragment");
        // And add the transaction to the back stack
        ft.addToBackStack(null);

        // Commit the transaction
        ft.commit();
    }

    // /////////////////////////////////////////////////////////////////////////
    // PostEditorFragment Callback implementation.
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public void onForumEditorAction(boolean postSent) {
        ActionBar actionBar = getSupportActionBar();
        // Restore normal action bar title
        actionBar.setTitle(mTopic.getTitle());

        // When the post was sent, the editor stays shown until the reload finishes, and
        // reloadTopic pops it. If the reload returns null, nothing is popped.
        if (postSent) {
            // Post was sent. Reloads topic data to show the new post.
            Bundle args = new Bundle();
            // The bundle carries only the topic's theme id, under the key Forum.Id.
            args.putInt("Forum.Id", mTopic.getThemeId());
            new ReloadTopicTask(this).execute(args);
        } else {
            // Returns to the post list if the post was not sent.
            getSupportFragmentManager().popBackStack();
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Background tasks.
    // /////////////////////////////////////////////////////////////////////////

    private class ReloadTopicTask extends AsyncTask<Bundle, Void, ForumTopic> {

        private final Context mContext;

        /**
         * Initializes this task.
         */
        public ReloadTopicTask(Context context) {
            // Only the application context is kept and passed to LoadTopicTask.
            mContext = context.getApplicationContext();
        }

        @Override
        protected ForumTopic doInBackground(Bundle... params) {
            // Only the first bundle is used.
            Bundle bundle = params[0];
            LoadTopicTask task = new LoadTopicTask(mContext);
            task.execute(bundle);
            // getResults is read right after execute returns, on this same worker thread.
            return task.getResults();
        }

        @Override
        protected void onPostExecute(ForumTopic result) {
            // A null result leaves the current topic and the editor as they are.
            if (result != null) {
                reloadTopic(result);
            }
        }
    }

    /**
     * Runs on the UI thread from onPostExecute. It replaces the current topic, hands it to the
     * list fragment found by the tag used in onCreate, and then pops the editor off the back
     * stack.
     */
    private void reloadTopic(ForumTopic topic) {
        mTopic = topic;
        FragmentManager fm = getSupportFragmentManager();
        PostListFragment fragment = (PostListFragment) fm
                .findFragmentByTag("PostListFragment");
        if (fragment != null) {
            fragment.updateTopic(topic);
        }
        // Returns to the post list
        fm.popBackStack();
    }
}

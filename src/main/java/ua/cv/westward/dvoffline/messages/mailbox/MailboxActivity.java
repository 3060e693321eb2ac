/*
 * Hosts one MailboxFragment under the tag "Mailbox" and lets the action-bar list switch the feed
 * it shows, which also swaps the options menu. While started, it observes ActionInformer task
 * events to drive the progress spinner, refresh the list and show an authorisation dialog.
 * Launches flagged as coming from a widget or notification get their own back and up handling, and
 * can sync mail once on first creation.
 */
package ua.cv.westward.dvoffline.messages.mailbox;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.widget.SpinnerAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;

import java.util.Observable;
import java.util.Observer;

import ua.cv.westward.dvoffline.MainActivity;
import ua.cv.westward.dvoffline.Preferences;
import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.helper.net.HttpHelper;
import ua.cv.westward.dvoffline.informer.ActionEvent;
import ua.cv.westward.dvoffline.informer.ActionInformer;
import ua.cv.westward.dvoffline.informer.TaskEvent;
import ua.cv.westward.dvoffline.informer.counter.CountersInformer;
import ua.cv.westward.dvoffline.messages.ApiCommandTask;
import ua.cv.westward.dvoffline.messages.MessagesFeed;
import ua.cv.westward.dvoffline.utils.Commands;
import ua.cv.westward.dvoffline.utils.UiUtils;

public class MailboxActivity extends SherlockFragmentActivity implements
    ActionBar.OnNavigationListener {
  public static final String TAG_FEED_NAME = "FeedName";

  private MessagesFeed mFeed;
  private SpinnerAdapter mNavigationModeAdapter;
  private MailboxFragment mMailboxFragment;
  private MailBoxOptions mOptions;
  private ActionInformer mActionInformer;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    setSupportProgressBarIndeterminateVisibility(false);
    final String feedName = getIntent().getStringExtra(TAG_FEED_NAME);
    // A missing extra falls back to the inbox; a name that is not a MessagesFeed constant makes
    // valueOf throw IllegalArgumentException.
    mFeed = feedName != null ? MessagesFeed.valueOf(feedName) : MessagesFeed.inbox;
    mOptions = new MailBoxOptions(this);

    final ActionBar actionBar = getSupportActionBar();
    actionBar.setBackgroundDrawable(new ColorDrawable(0xff212121));
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowTitleEnabled(false);
    mNavigationModeAdapter = new MailboxListAdapter(this);
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
    actionBar.setListNavigationCallbacks(mNavigationModeAdapter, this);
    // The list starts on the requested feed, so its first selection keeps that feed.
    actionBar.setSelectedNavigationItem(mFeed.ordinal());

    final FragmentManager fragmentManager = getSupportFragmentManager();
    // On recreation the fragment manager restores the fragment itself, so it is only looked up by
    // tag; adding it again would stack a second copy.
    if (savedInstanceState == null) {
      // The dialog flag is decided only on first creation, and only when the option is on and the
      // launch came from a widget or notification.
      final boolean showDialog = mOptions.isAutoOpenByNotification() &&
          isLaunchedExternally();
      mMailboxFragment = MailboxFragment.newInstance(mFeed.name(), showDialog);
      fragmentManager.beginTransaction().add(android.R.id.content, mMailboxFragment,
          "Mailbox").commit();
    } else {
      mMailboxFragment = (MailboxFragment) fragmentManager.findFragmentByTag(
          "Mailbox");
    }
    mActionInformer = ActionInformer.getInstance(this);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // The observer is attached only between onStart and onStop, and flag 1 on CountersInformer is
    // true for exactly that span.
    mActionInformer.addObserver(onActionInformerUpdated);
    CountersInformer.getInstance(this).setFlag(1, true);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);

    // The sync runs once per external launch, not after rotation, and only if mail sync is allowed
    // with a positive update interval.
    if (savedInstanceState == null && isLaunchedExternally()) {
      Preferences prefs = Preferences.getInstance(this);

      if (prefs.canSyncMail() && prefs.getUpdateMailInterval() > 0) {
        Commands.syncMailboxes(this);
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();

    mActionInformer.deleteObserver(onActionInformerUpdated);
    CountersInformer.getInstance(this).setFlag(1, false);
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Flag 1 is cleared before refreshing, as the observer's UPDATE_MAIL branch also does, so a
    // refresh done while visible is not repeated here.
    if (mActionInformer.getFlag(1)) {
      mActionInformer.setFlag(1, false);
      mMailboxFragment.refresh();
    }
  }

  @Override
  public void onBackPressed() {
    // An external launch starts MainActivity through TaskStackBuilder instead of only finishing;
    // any other launch keeps the default back behaviour.
    if (isLaunchedExternally()) {
      final TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
      stackBuilder.addNextIntent(new Intent(this, MainActivity.class));
      stackBuilder.startActivities();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public boolean onNavigationItemSelected(int itemPosition, long itemId) {
    // The adapter's item at a position is cast to MessagesFeed; since selection uses the feed's
    // ordinal as the position, items are expected in enum order.
    final MessagesFeed reqFeed = (MessagesFeed) mNavigationModeAdapter.
        getItem(itemPosition);
    if (reqFeed != mFeed) {
      showMailbox(reqFeed);
    }
    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The inbox inflates its own menu resource, and every other feed shares the general one.
    final boolean isInbox = mFeed == MessagesFeed.inbox;
    final int menuRes = isInbox ? R.menu.mailbox_inbox_activity : R.menu.mailbox_activity;
    getSupportMenuInflater().inflate(menuRes, menu);
    
    return super.onCreateOptionsMenu(menu);
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Runs after each invalidateOptionsMenu, so the message item reflects the ActionInformer's
    // current event.
    Commands.setMessageMenuItem(menu, mActionInformer.getActionEvent());
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch(item.getItemId()) {
      case android.R.id.home:
        if (isLaunchedExternally()) {
          final Intent intent = new Intent(this, MainActivity.class);
          startActivity(intent);
          finish();
        } else {
          NavUtils.navigateUpFromSameTask(this);
        }
        break;
      case R.id.menu_messages_event:
        final ActionEvent actionEvent = mActionInformer.getActionEvent();
        final boolean isInbox = mFeed == MessagesFeed.inbox;
        // In the inbox an UNREAD_MAIL event does nothing; any other event, or any event on another
        // feed, goes to Commands.doMessageEventAction.
        if (!isInbox || actionEvent != ActionEvent.UNREAD_MAIL) {
          Commands.doMessageEventAction(this, actionEvent);
        }
        break;
      case R.id.menu_refresh:
        Commands.syncMailboxes(this);
        break;
      case R.id.menu_delete_all:
        sendApiCommand("delete");
        break;
      case R.id.menu_delete_read:
        sendApiCommand("deletep");
        break;
      case R.id.menu_delete_forum:
        sendApiCommand("for");
        break;
      case R.id.menu_delete_comments:
        sendApiCommand("kom");
        break;
      case R.id.menu_delete_thanks:
        sendApiCommand("blag");
        break;
      case R.id.menu_delete_reputation:
        sendApiCommand("repa");
        break;
      case R.id.menu_recalculate:
        sendApiCommand("peres");
        break;
      default:
        // Items not handled here, for example ones added by the framework, fall back to the
        // superclass and return its result.
        result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  @SuppressLint("NewApi")
  private void showMailbox(MessagesFeed feed) {
    final MailboxFragment fragment = (MailboxFragment) getSupportFragmentManager().
        findFragmentByTag("Mailbox");
    // mFeed changes only when the fragment is found, so it stays equal to the feed the fragment
    // shows.
    if (fragment != null) {
      mFeed = feed;
      fragment.setMailbox(feed);
      // The menu is chosen from mFeed in onCreateOptionsMenu.
      invalidateOptionsMenu();
    }
  }

  private void sendApiCommand(String cmd) {
    // Nothing is sent without a connection: a toast is shown instead. The task always receives
    // "all" as its first argument and null as its third.
    if (HttpHelper.isConnected(this)) {
      new ApiCommandTask(this).execute("all", cmd, null);
    } else {
      UiUtils.showToast(this, R.string.msg_no_connection);
    }
  }
  
  private boolean isLaunchedExternally() {
    // Either extra being true counts; an intent with neither extra reads as a normal in-app
    // launch.
    return getIntent().getBooleanExtra("LAUNCHED_BY_WIDGET", false) ||
            getIntent().getBooleanExtra("LAUNCHED_BY_NOTIFICATION", false);
  }

  /**
   * Shared by onStart and onStop, which need the same instance so deleteObserver removes what
   * addObserver added.
   */
  Observer onActionInformerUpdated = new Observer() {

    @SuppressLint("NewApi")
    @Override
    public void update(Observable observable, Object data) {
      // The data must be a TaskEvent or the cast throws; null data falls into the else branch and
      // just hides the spinner.
      TaskEvent taskEvent = (TaskEvent) data;
      if (taskEvent == TaskEvent.START) {
        setSupportProgressBarIndeterminateVisibility(true);
      } else {
        // Every non-START event ends the busy state and rebuilds the menu, so onPrepareOptionsMenu
        // picks up the new action event.
        setSupportProgressBarIndeterminateVisibility(false);
        invalidateOptionsMenu();

        // UPDATE_MAIL reloads the list; AUTH opens the authorisation dialog with the informer's
        // extra message.
        if (taskEvent == TaskEvent.UPDATE_MAIL) {
          mActionInformer.setFlag(1, false);
          mMailboxFragment.refresh();
        } else if (taskEvent == TaskEvent.AUTH) {
          final String message = mActionInformer.getExtraMessage();
          Commands.showAuthorisationDialog(MailboxActivity.this, message);
        }
      }
    }
  };
}

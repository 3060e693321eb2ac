/*
 * Runs the home screen: three buttons open the mail inbox, the forum list and the sections, and an
 * options menu reaches the other screens and commands. It listens to the shared ActionInformer
 * only between onResume and onPause. Its task events become the action-bar spinner, an
 * authorisation dialog, counter badges and last-update dates. onResume also starts the periodic
 * and startup background tasks unless the activity was recreated or the last event was START, and
 * onPostResume adds the welcome dialog while its preference flag holds.
 */
package ua.cv.westward.dvoffline;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import ua.cv.westward.dvoffline.downloads.DownloadsActivity;
import ua.cv.westward.dvoffline.forum.ForumListActivity;
import ua.cv.westward.dvoffline.helper.TaskHelper;
import ua.cv.westward.dvoffline.informer.ActionInformer;
import ua.cv.westward.dvoffline.informer.TaskEvent;
import ua.cv.westward.dvoffline.informer.counter.CountersData;
import ua.cv.westward.dvoffline.messages.SiteMessage;
import ua.cv.westward.dvoffline.sections.SectionsActivity;
import ua.cv.westward.dvoffline.service.ServiceCommand;
import ua.cv.westward.dvoffline.ui.MainButton;
import ua.cv.westward.dvoffline.utils.Commands;
import ua.cv.westward.dvoffline.utils.FileUtils;
import ua.cv.westward.dvoffline.utils.UiUtils;
import ua.cv.westward.dvoffline.welcome.WelcomeDialog;

public class MainActivity extends SherlockFragmentActivity {
	private ActionInformer mActionInformer;
	private MainButton mSectionsButton;
	private MainButton mMessagesButton;
	/**
	 * Version of the informer data last shown on the buttons. It is 0 before any update, so the
	 * first update carrying another version refreshes the counters.
	 */
	private long mInformerDataVersion = 0;
	/**
	 * True when the activity was recreated from saved state, for example after rotation. It is
	 * never reset, so this instance never starts background tasks.
	 */
	private boolean mOrientationRestart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or the framework throws. It
		// enables the spinner that the informer callback toggles.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.main_activity);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(0xFF212121));
		// Keeps the spinner hidden until a START event arrives.
		setSupportProgressBarIndeterminateVisibility(false);

		mMessagesButton = (MainButton) findViewById(R.id.btn_messages);
		mMessagesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Commands.showMailInbox(MainActivity.this);
			}
		});
		
		findViewById(R.id.btn_forum).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.this.startActivity(new Intent(MainActivity.this, ForumListActivity.class));
			}
		});

		mSectionsButton = (MainButton) findViewById(R.id.btn_sections);
		mSectionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.this.startActivity(new Intent(MainActivity.this, SectionsActivity.class));
			}
		});

		mActionInformer = ActionInformer.getInstance(this);

		if (savedInstanceState != null) {
			mOrientationRestart = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so a paused activity gets no callbacks that
		// touch its views.
		mActionInformer.addObserver(onActionInformerUpdated);

		if (mOrientationRestart) {
			// Do not start any background activity on orientation change
			return;
		}

		// Without external storage, only a toast is shown and no tasks start.
		if (!FileUtils.isExternalStorageMounted()) {
			UiUtils.showToast(this, R.string.msg_sdcard_unavailable);
		} else if (mActionInformer.getLastTaskEvent() != TaskEvent.START) {
			TaskHelper helper = new TaskHelper(this);
			helper.startPeriodicTasks();
			helper.startStartupTasks();
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		Preferences prefs = Preferences.getInstance(this);
		// Defaults to true, so the welcome dialog appears until something stores the flag as
		// false. One that is shown already, or restored with the activity, is kept.
		if (prefs.getFlag(Preferences.Flag.WELCOME, true)
				&& getSupportFragmentManager().findFragmentByTag("WelcomeDialog") == null) {
			DialogFragment dlg = new WelcomeDialog();
			dlg.show(getSupportFragmentManager(), "WelcomeDialog");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mActionInformer.deleteObserver(onActionInformerUpdated);
	}

	//region Actioninformer callback
	Observer onActionInformerUpdated = new Observer() {
		@SuppressLint("NewApi")
		@Override
		public void update(Observable observable, Object data) {
			// Every non-START event stops the spinner and rebuilds the menu, so the message-event
			// item follows the informer's current action event.
			TaskEvent event = (TaskEvent) data;
			if (event == TaskEvent.START) {
				setSupportProgressBarIndeterminateVisibility(true);
			} else {
				setSupportProgressBarIndeterminateVisibility(false);
				invalidateOptionsMenu();
				if (event == TaskEvent.AUTH) {
					String msg = mActionInformer.getExtraMessage();
					Commands.showAuthorisationDialog(MainActivity.this, msg);
				}
				long ver = mActionInformer.getDataVersion();
				// Counters are rebuilt only when the data version has changed. For example, 3
				// unread of 40 messages shows "3(40)". Locale.US keeps the digits ASCII.
				if (mInformerDataVersion != ver) {
					mInformerDataVersion = ver;
					CountersData infoData = mActionInformer.getData();
					mMessagesButton.setCounter(String.format(Locale.US, "%d(%d)",
							infoData.unreadMessages, infoData.totalMessages));
					mSectionsButton.setCounter(String.valueOf(infoData.unreadArticles));
				}

				// Dates are set on every non-START event, even when the counters are unchanged.
				Preferences prefs = Preferences.getInstance(MainActivity.this);
				mSectionsButton.setDate(prefs.getTimestamp(Preferences.Timestamp.ARTICLES));
				mMessagesButton.setDate(prefs.getTimestamp(Preferences.Timestamp.MAIL));
			}
		}
	};

	//endregion

	//region Menu

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main_activity, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// Runs after invalidateOptionsMenu, so the message-event item reflects the informer's
		// latest action event.
		Commands.setMessageMenuItem(menu, mActionInformer.getActionEvent());
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every listed item counts as handled; only unknown ids go to the superclass.
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.menu_messages_list:
			Commands.showMailInbox(this);
			break;

		case R.id.menu_news_list:
			Commands.showMessageList(this, R.string.news_title, SiteMessage.TYPE_NEWS);
			break;

		case R.id.menu_messages_event:
			Commands.doMessageEventAction(this, mActionInformer.getActionEvent());
			break;

		case R.id.menu_refresh:
			// Refresh both syncs the mailboxes and starts the news update through the service.
			Commands.syncMailboxes(this);
			Commands.startService(this, ServiceCommand.UPDATE_NEWS, null);
			break;

		case R.id.menu_error_log:
			Commands.showMessageList(this, R.string.events_title, SiteMessage.TYPE_ERROR);
			break;

		case R.id.menu_downloads:
			startActivity(new Intent(this, DownloadsActivity.class));
			break;

		case R.id.menu_preferences: {
			Intent i = new Intent(this, PreferencesActivity.class);
			startActivity(i);
			break;
		}

		case R.id.menu_about: {
			Intent i = new Intent(this, AboutActivity.class);
			startActivity(i);
			break;
		}

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	//endregion
}

package ua.cv.westward.dvoffline.messages.viewer;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Observable;
import java.util.Observer;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.informer.ActionInformer;
import ua.cv.westward.dvoffline.messages.MessagesFeed;
import ua.cv.westward.dvoffline.utils.Commands;

/**
 * Hosts MailViewerFragment for one mailbox, opened on the message at extra "Position". Returns
 * result 1 when the viewer changed any message, so the mailbox syncs.
 */
public class MailViewerActivity extends SherlockFragmentActivity implements MailViewerFragment.Callbacks {
	private static final String TAG_FEED_NAME 	= "Feed";
	private static final String TAG_POSITION 	= "Position";

	private MailViewerFragment mViewer;
	private ActionInformer mActionInformer;
	private ActionBar mActionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBar = getSupportActionBar();
		mActionBar.setBackgroundDrawable(new ColorDrawable(0xff212121));
		mActionBar.setDisplayHomeAsUpEnabled(true);

		mActionInformer = ActionInformer.getInstance(this);

		final String feedName = getIntent().getStringExtra(TAG_FEED_NAME);
		mActionBar.setTitle(MessagesFeed.valueOf(feedName).getTitleId());

		FragmentManager fm = getSupportFragmentManager();
		// After re-creation the fragment manager restores the viewer with its own saved position.
		mViewer = (MailViewerFragment) fm.findFragmentById(android.R.id.content);

		if (mViewer == null) {
			mViewer = MailViewerFragment.newInstance(feedName,
					getIntent().getIntExtra(TAG_POSITION, 0));
			fm.beginTransaction().add(android.R.id.content, mViewer).commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		mActionInformer.addObserver(onActionInformerUpdated);
	}

	@Override
	protected void onStop() {
		super.onStop();

		mActionInformer.deleteObserver(onActionInformerUpdated);
	}

	@Override
	public void finish() {
		// Every way out (back, home, the viewer closing itself) passes here.
		if (mViewer.isChanged()) {
			setResult(1);
		}
		super.finish();
	}

	@Override
	public void onMessageSelected(int position, int count) {
		String numberLabel = getString(R.string.msg_article_number);
		mActionBar.setSubtitle((position + 1) + numberLabel + count);
	}

	@Override
	public void onActionModeStarted(ActionMode mode) {
		super.onActionModeStarted(mode);
		// The link action mode acts on the shown message, so paging waits until it ends.
		mViewer.enablePaging(false);
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
		super.onActionModeFinished(mode);
		mViewer.enablePaging(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.articles_activity, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Commands.setMessageMenuItem(menu, mActionInformer.getActionEvent());
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		case R.id.menu_messages_list:
			Commands.showMailInbox(this);
			break;

		case R.id.menu_news_list:
			Commands.showMessageList(this, R.string.news_title, 2);
			break;

		case R.id.menu_messages_event:
			Commands.doMessageEventAction(this, mActionInformer.getActionEvent());
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	Observer onActionInformerUpdated = new Observer() {

		@SuppressLint("NewApi")
		@Override
		public void update(Observable observable, Object data) {
			// Rebuilding the menu runs onPrepareOptionsMenu, which refreshes the message item.
			invalidateOptionsMenu();
		}
	};
}

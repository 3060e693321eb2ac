/*
 * Hosts the message viewer fragment for one mailbox feed in the content area, and reports back
 * whether anything changed. The feed name from the intent picks the action bar title. On the first
 * creation only, the feed name and the start position go to a new MailViewerFragment. The fragment
 * calls onMessageSelected to update the subtitle, and the start and end of an action mode turn its
 * paging off and on.
 */
package ua.cv.westward.dvoffline.messages.viewer;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.MenuItem;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.messages.MessagesFeed;

/**
 * Hosts MailViewerFragment for one mailbox, opened on the message at extra "Position". Returns
 * result 1 when the viewer changed any message, so the mailbox syncs.
 */
public class MailViewerActivity extends SherlockFragmentActivity implements MailViewerFragment.Callbacks {
	/**
	 * These are intent extra keys. The feed name must be the name of a MessagesFeed constant,
	 * because the enum's valueOf throws on a missing or unknown name.
	 */
	private static final String TAG_FEED_NAME 	= "Feed";
	private static final String TAG_POSITION 	= "Position";

	private MailViewerFragment mViewer;
	private ActionBar mActionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBar = getSupportActionBar();
		mActionBar.setBackgroundDrawable(new ColorDrawable(0xff212121));
		mActionBar.setDisplayHomeAsUpEnabled(true);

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
	public void finish() {
		// Every way out (back, home, the viewer closing itself) passes here.
		if (mViewer.isChanged()) {
			// Result 1 is set only when something changed; otherwise the result stays the default,
			// RESULT_CANCELED.
			setResult(1);
		}
		super.finish();
	}

	@Override
	public void onMessageSelected(int position, int count) {
		String numberLabel = getString(R.string.msg_article_number);
		// The position is zero-based, so the 5th of 12 messages shows as 5, then the label, then
		// 12.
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
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
}

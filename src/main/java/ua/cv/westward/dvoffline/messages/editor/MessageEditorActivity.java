/*
 * Hosts the message editor fragment as the whole screen and ends with a result code once the
 * fragment reports a sent or cancelled message. While the activity is started it observes the
 * shared ActionInformer. A START event shows the title-bar spinner, and any other event hides it
 * and rebuilds the menu; AUTH also opens the authorisation dialog. The two send menu items forward
 * to the fragment's sendMessageToSite, with the alternate flag false or true.
 */
package ua.cv.westward.dvoffline.messages.editor;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;

import java.util.Observable;
import java.util.Observer;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.informer.ActionInformer;
import ua.cv.westward.dvoffline.informer.TaskEvent;
import ua.cv.westward.dvoffline.messages.MailMessage;
import ua.cv.westward.dvoffline.utils.Commands;

public class MessageEditorActivity extends SherlockFragmentActivity implements
		MessageEditorFragment.Callback {

	/**
	 * Result returned when the message was sent and the sender asked for the original to be
	 * deleted, so the caller should refresh its list.
	 */
	public static final int RESULT_SENT_DELETED = 1;

	public static final int RESULT_SENT = 2;

	private ActionInformer mActionInformer;

	private MessageEditorFragment mEditorFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initialize progres animation
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		// The spinner starts hidden and appears only when the informer reports a START event.
		setSupportProgressBarIndeterminateVisibility(false);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(0xFF212121));
		actionBar.setDisplayHomeAsUpEnabled(true);

		FragmentManager fm = getSupportFragmentManager();
		// On first creation the fragment is built from the intent extras, which must carry the
		// message under "Msg". On recreation the fragment manager has already restored it, so it
		// is looked up by tag instead of being added a second time.
		if (savedInstanceState == null) {
			Bundle args = getIntent().getExtras();
			mEditorFragment = MessageEditorFragment.getInstance(args);

			fm.beginTransaction()
				.add(android.R.id.content, mEditorFragment, "MessageEditor")
				.commit();
		} else {
			mEditorFragment = (MessageEditorFragment) fm.findFragmentByTag(
					"MessageEditor");
		}
	
		mActionInformer = ActionInformer.getInstance(this);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The observer is registered only between onStart and onStop, so informer events never
		// reach a stopped activity.
		mActionInformer.addObserver(onActionInformerUpdated);
	}

	@Override
	protected void onStop() {
		super.onStop();

		mActionInformer.deleteObserver(onActionInformerUpdated);
	}

	@Override
	public void onMessageSent(boolean needUpdate) {
		// needUpdate comes from the fragment's delete checkbox: true gives RESULT_SENT_DELETED
		// (1), and false gives RESULT_SENT (2).
		setResult(needUpdate ? RESULT_SENT_DELETED : RESULT_SENT);
		finish();
	}

	@Override
	public void onMessageCancel() {
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.message_editor_activity, menu);

		MenuItem item = menu.findItem(R.id.menu_send_message2);
		MailMessage message = getIntent().getParcelableExtra("Msg"); 
		// Title and visibility change only when one of the two options is set. Otherwise the item
		// stays as the menu resource defines it. The forum option wins, as in the fragment's send.
		if (item != null && message != null) {
			if (message.getOption(MailMessage.OPTION_PM_FORUM)) {
				item.setTitle(R.string.menu_message_send_forum);
				item.setVisible(true);
			} else if (message.getOption(MailMessage.OPTION_PM_FILE_COMMENT)) {
				item.setTitle(R.string.menu_message_send_comments);
				item.setVisible(true);
			}
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Updates the event menu item from the informer's latest action event each time the menu
		// is prepared.
		Commands.setMessageMenuItem(menu, mActionInformer.getActionEvent());

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			break;
		case R.id.menu_messages_event:
			Commands.doMessageEventAction(this, mActionInformer.getActionEvent());
			break;
		case R.id.menu_send_message:
			// The fragment may not be found after recreation, so send requests are dropped rather
			// than dereferencing null.
			if (mEditorFragment != null) {
				mEditorFragment.sendMessageToSite(false);
			}
			break;
		// The alternate send posts to the forum topic or the file comments, as chosen in the
		// fragment.
		case R.id.menu_send_message2:
			if (mEditorFragment != null) {
				mEditorFragment.sendMessageToSite(true);
			}
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	/**
	 * The informer passes a TaskEvent as data. Non-START events call invalidateOptionsMenu so that
	 * onPrepareOptionsMenu reads the new action event.
	 */
	Observer onActionInformerUpdated = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			TaskEvent event = (TaskEvent) data;

			if (event == TaskEvent.START) {
				setSupportProgressBarIndeterminateVisibility(true);
			} else {
				setSupportProgressBarIndeterminateVisibility(false);

				invalidateOptionsMenu();

				if (event == TaskEvent.AUTH) {
					String msg = mActionInformer.getExtraMessage();
					
					Commands.showAuthorisationDialog(
							MessageEditorActivity.this, msg);
				}
			}
		}
	};
}

/*
 * Shows the messages of one feed as swipeable pages and runs actions on the message on screen. The
 * pager adapter loads the feed and reports back through onLoadDataFinished, which applies the
 * start or restored position, and onMessageSelected, which schedules an unread message to be
 * marked read after a short delay and tells the activity the index and count. Menu actions toggle
 * read state, move, reply, open in a browser or delete. A deletion or a sent reply ends in
 * autoMove, which reloads the list and then steps the pager or closes the activity, as
 * MailViewerOptions says. mChanged records whether any of these changed data.
 */
package ua.cv.westward.dvoffline.messages.viewer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;

import ua.cv.westward.dvoffline.Preferences;
import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.helper.net.HttpHelper;
import ua.cv.westward.dvoffline.informer.TaskEvent;
import ua.cv.westward.dvoffline.messages.MailMessage;
import ua.cv.westward.dvoffline.messages.MessagesFeed;
import ua.cv.westward.dvoffline.messages.SiteMessage;
import ua.cv.westward.dvoffline.messages.editor.MessageEditorActivity;
import ua.cv.westward.dvoffline.messages.mailbox.MailboxSelectDialog;
import ua.cv.westward.dvoffline.service.AsyncDeleteMessage;
import ua.cv.westward.dvoffline.service.MessagesApiCommandTask;
import ua.cv.westward.dvoffline.ui.CustomViewPager;
import ua.cv.westward.dvoffline.ui.WarningDialog;
import ua.cv.westward.dvoffline.utils.UiUtils;
import ua.cv.westward.dvoffline.utils.Utils;

/**
 * The hosting activity must implement Callbacks, and onAttach rejects any other activity.
 */
public class MailViewerFragment extends SherlockFragment implements 
		MailViewerPagerAdapter.Callbacks, MailboxSelectDialog.Callbacks {
	
	private static final String TAG_FEED_NAME 	= "Feed";
	private static final String TAG_POSITION 	= "Position";
	private static final int REQ_CODE			= 1;
	
	/**
	 * Stands in while the fragment is detached, so mCallbacks is never null and calls made before
	 * attach or after detach are dropped.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		public void onMessageSelected(int position, int count) { }
	};
	
	public interface Callbacks {
		void onMessageSelected(int position, int count);
	}
	
	/**
	 * Holds the fragment arguments. The first load with rows consumes the position entry and
	 * removes it, so later reloads keep the pager where it is.
	 */
	private Bundle					mArgs;
	private TextView				mEmptyView;
	private CustomViewPager			mPager;
	private MailViewerPagerAdapter	mPagerAdapter;
	private MessagesFeed			mFeed;
	private MailViewerOptions		mOptions;
	private Callbacks				mCallbacks = sDummyCallbacks;
	/**
	 * Set by any delete, read toggle or auto-move; the host reads it through isChanged.
	 */
	private boolean					mChanged = false;
	/**
	 * Main-thread handler that runs the delayed mark-as-read.
	 */
	private final Handler			mHandler = new Handler();
	
	/**
	 * feedName must match a MessagesFeed constant, since onCreate parses it with valueOf; position
	 * is the page to open first.
	 */
	public static MailViewerFragment newInstance(String feedName, int position) {
		final MailViewerFragment result = new MailViewerFragment();
		final Bundle args = new Bundle();
		args.putString(TAG_FEED_NAME, feedName);
		args.putInt(TAG_POSITION, position);
		result.setArguments(args);
		return result;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		mCallbacks = (Callbacks) activity;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = sDummyCallbacks;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mArgs = getArguments();
		mFeed = MessagesFeed.valueOf(mArgs.getString(TAG_FEED_NAME));
		mOptions = new MailViewerOptions(getActivity());
		
		// The deleted feed gets no options menu, so none of the message actions can run there.
		if (mFeed != MessagesFeed.deleted) {
			setHasOptionsMenu(true);
		}
		
		// On recreation the saved page replaces the original position, so onLoadDataFinished
		// restores the page the user was on.
		if (savedInstanceState != null) {
			mArgs.putInt(TAG_POSITION, savedInstanceState.getInt(TAG_POSITION));
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.messages_viewer_fragment, container, false);
		
		mEmptyView = (TextView) v.findViewById(R.id.empty_view);
		mPager = (CustomViewPager) v.findViewById(R.id.pager);
		// Puts an 8 dp gap between pages.
		mPager.setPageMargin(Utils.convertDip2Pixels(getActivity(), 8));
		
		// The adapter starts the loader in its constructor. If that throws, the error is broadcast
		// as TaskEvent.ERROR and shown as a toast, and the pager is left without an adapter.
		try {
			mPagerAdapter = new MailViewerPagerAdapter(this, mFeed);
			mPager.setAdapter(mPagerAdapter);
		} catch(IOException e) {
			final boolean traceLog = Preferences.getInstance(getActivity()).hasStackTraceLog();
			sendMessage(TaskEvent.ERROR, Utils.buildErrorMessage(getClass().getSimpleName(), traceLog, e));	
			UiUtils.showToast(getActivity(), e.getMessage());
		}
		
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(TAG_POSITION, mPager.getCurrentItem());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_CODE) {
			// result codes returned by the message editor
			switch (resultCode) {
				// A sent reply whose original was deleted counts as a deletion, so in Prev mode
				// the pager stays on the row that took the deleted message's place.
				case MessageEditorActivity.RESULT_SENT_DELETED:
					autoMove(true);
					break;
					
				case MessageEditorActivity.RESULT_SENT:
					autoMove(false);
					break;
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The inbox uses a different menu from all other feeds.
		final boolean isInbox = mFeed == MessagesFeed.inbox;
		inflater.inflate(isInbox ? R.menu.mail_viewer_inbox : R.menu.mail_viewer_other, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean	handled = true;
		// Every action works on the page on screen; if there is no page yet, the item goes to the
		// default handling.
		final MailMessage msg = getCurrentMessage();
		
		if (msg == null) {
			handled = super.onOptionsItemSelected(item);
		}
		else switch (item.getItemId()) {
			case R.id.menu_mail_read:
				switchReadMessage(msg);
				break;
			
			case R.id.menu_mail_move_to:
				moveMessage(msg);
				break;
	
			case R.id.menu_mail_reply:
				replyMessage(msg);
				break;
			
			case R.id.menu_mail_browser:
				openInBrowser(msg);
				break;
				
			case R.id.menu_mail_delete:
				// del is the command for a plain delete; a move uses the same path with another
				// command.
				removeMessage(msg, "del");
				break;
				
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		
		return handled;
	}
	
	@Override
	public void onMailboxSelected(String mailbox) {
		// Only tasks and ark are accepted as destinations; any other mailbox name leaves command
		// null and nothing happens.
		final MailMessage msg = getCurrentMessage();
		String command = null;
		if (mailbox.equals(MessagesFeed.tasks.name())) {
			command = "task";
		}
		else if (mailbox.equals(MessagesFeed.ark.name())) {
			command = "ark";
		}
		
		if ((command != null) && (msg != null)) {
			removeMessage(msg, command);
		}
	}
	
	@Override
	public void onLoadDataFinished(int rowCount) {
		// The position is applied once, without smooth scrolling. An empty result shows the empty
		// view and keeps the pending position for a later load.
		if (rowCount > 0) {
			mEmptyView.setVisibility(View.GONE);
			if (mArgs.containsKey(TAG_POSITION)) {
				mPager.setCurrentItem(mArgs.getInt(TAG_POSITION), false);
				mArgs.remove(TAG_POSITION);
			}
		}
		else mEmptyView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onMessageSelected(MessageFragment fragment) {
		// The adapter calls this once each time the page on screen changes.
		if (fragment != null) {
			final int index = mPager.getCurrentItem();
			// option 1: message is not read yet
			if (fragment.getMessage().getOption(SiteMessage.OPTION_UNREAD_MESSAGE)) {
				// The index is captured now so the task can skip marking if the user pages away
				// within the 650 ms.
				mHandler.postDelayed(new MarkMessageReadTask(index), 650);
			}
			
			fragment.setContent();
			mCallbacks.onMessageSelected(index, mPagerAdapter.getCount());
		}
	}
	
	public void enablePaging(boolean value) {
		mPager.enablePaging(value);
	}

	public boolean isChanged() {
		return mChanged;
	}

	public void refresh() {
		mPagerAdapter.refresh();
	}
	
	private void finish() {
		// getActivity() is null when the fragment is not added, and this can run from late async
		// callbacks.
		if (isAdded()) getActivity().finish();
	}
	
	private int getPosition() {
		return mPager.getCurrentItem();
	}
	
	private MailMessage getCurrentMessage() {
		final MessageFragment fragment = mPagerAdapter.getCurrentFragment();
		return fragment != null ? fragment.getMessage() : null;
	}
	
	private boolean isFirstMessage() {
		final int currentPos = mPager.getCurrentItem();
		return currentPos == 0;
	}
	
	/**
	 * Compares against the row count of the cursor currently loaded.
	 */
	private boolean isLastMessage() {
		final int lastPos = mPagerAdapter.getCount() - 1;
		final int currentPos = mPager.getCurrentItem();
		return currentPos == lastPos;
	}

	private void removeMessage(MailMessage msg, String apiCommand) {
		// Needs a connection; offline it only shows a toast and nothing is marked as changed.
		if (HttpHelper.isConnected(getActivity())) {
			mChanged = true;
			final AsyncDeleteMessage	task = new AsyncDeleteMessage(getActivity());
			task.setCallback(new AsyncDeleteMessage.Callback() {
				// Runs after the deletion task reports success. It is skipped if the fragment is
				// gone, because autoMove touches the pager and the activity.
				public void onMessageDeleted() {
					if (isAdded()) autoMove(true);
				}
			});
			task.execute(msg, 
						apiCommand,
						mFeed.name(),
						false);
		}
		else UiUtils.showToast(getActivity(), R.string.msg_no_connection);
	}
	
	/**
	 * The chosen mailbox comes back through onMailboxSelected, which reads the current page again
	 * rather than using this msg.
	 */
	private void moveMessage(MailMessage msg) {
		final MailboxSelectDialog dlg = new MailboxSelectDialog();
		dlg.setListener(this);
		dlg.show(getFragmentManager(), "SelectMailbox");
	}

	private void switchReadMessage(MailMessage msg) {
		if (HttpHelper.isConnected(getActivity())) {
			// toggle the "not read" flag (option 1)
			final boolean markRead = msg.getOption(SiteMessage.OPTION_UNREAD_MESSAGE);
			// The override updates the page at once, before the background task writes the
			// database.
			mPagerAdapter.setOverrideFlag(msg.getSiteId(), MessageFragment.FLAG_UNREAD, !markRead);
			new AsyncMarkMessage(getActivity()).execute(msg, !markRead);
			mChanged = true;
		}
		else UiUtils.showToast(getActivity(), R.string.msg_no_connection);
	}

	private void replyMessage(MailMessage msg) {
		final Intent i = new Intent(getActivity(), MessageEditorActivity.class);
		i.putExtra("Msg", msg);
		// The editor's result comes back to onActivityResult under REQ_CODE.
		startActivityForResult(i, REQ_CODE);
	}
	
	private void openInBrowser(MailMessage msg) {
		try {
			// Any exception from building or starting the intent, including the chooser fallback,
			// is shown in a warning dialog instead of reaching the caller.
			final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(msg.getBrowserUrl()));
			try {
				// If no activity handles the view intent directly, a chooser is tried.
				startActivity(i);
			}
			catch (ActivityNotFoundException e) {
				startActivity(Intent.createChooser(i, "Open URL"));
			}
		} catch (Exception e) {
			final String s = Utils.buildErrorMessage("Open URL", false, e);
			final DialogFragment dlg = WarningDialog.newInstance(R.string.error_title, s);
			dlg.show(getFragmentManager(), "ErrorDialog");
		}
	}
	
	/**
	 * Decides what follows a deletion or a sent reply; currentMessageDeleted matters only in Prev
	 * mode.
	 */
	private void autoMove(boolean currentMessageDeleted) {
		mChanged = true;
		switch (mOptions.getMoveAction()) {
		// Next steps toward index 0 and closes the viewer if the first message is already shown.
		// Example: from index 3 the pager goes to index 2 once the reload is requested.
		case Next:
			if (isFirstMessage()) { 
				finish();
				break;
			}
		
			refresh();
			if (!isFirstMessage()) {
				mPager.setCurrentItem(mPager.getCurrentItem() - 1);
			}
			break;
			
		// Prev steps toward the last index when the message was kept. A removed message is
		// replaced by the next one at the same index, so the pager stays there.
		case Prev:
			if (isLastMessage()) {
				finish();
				break;
			}
			refresh();
			if (!currentMessageDeleted && !isLastMessage()) {
				mPager.setCurrentItem(mPager.getCurrentItem() + 1);
			}
			break;
		
		// List closes the viewer activity.
		case List:
			finish();
			break;
		}
	}

	/**
	 * Sends a local broadcast with the TaskEvent action, putting the event name under Event and
	 * the text under Message.
	 */
	private void sendMessage(TaskEvent event, String msg) {
		Intent i = new Intent("TaskEvent");
		i.putExtra("Event", event.name());
		i.putExtra("Message", msg);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
	}
	
	/**
	 * mHandler posts this with a delay, so it runs on the main thread.
	 */
	private class MarkMessageReadTask implements Runnable {
		private final int index; 
		
		public MarkMessageReadTask(int index) {
			this.index = index;
		}

		public void run() {
			// Acts only if the fragment is still added and the same page is still on screen;
			// switchReadMessage then toggles the unread flag.
			if (isAdded() && (getPosition() == index)) {
				final MailMessage msg = getCurrentMessage();
				if (msg != null) {
					MailViewerFragment.this.switchReadMessage(msg);
				}
			}
		}
		
	};
	
	/**
	 * Runs the server command and the database update off the main thread. The params are the
	 * message and its new unread state as a Boolean.
	 */
	private class AsyncMarkMessage extends AsyncTask<Object, Void, Void> {
		private final Context mContext;
		
		public AsyncMarkMessage(Context context) {
			mContext = context.getApplicationContext();
		}

		@Override
		protected Void doInBackground(Object... params) {
			final MailMessage msg = (MailMessage) params[0];
			final Boolean newValue = (Boolean) params[1];

			Bundle args = new Bundle();
			args.putString("Mailbox", mFeed.name());
			// A new value of true (unread) sends umark; false sends mark.
			args.putString("Api.Cmd", newValue ? "umark" : "mark");
			args.putInt("Msg.Id", msg.getSiteId());
			MessagesApiCommandTask task = new MessagesApiCommandTask(mContext);
			task.execute(args);
			
			// The local copy and the database row get the new state, so the next reload shows it
			// after the adapter's overrides are cleared.
			msg.setOption(SiteMessage.OPTION_UNREAD_MESSAGE, newValue);
			final DBAdapter adapter = DBAdapter.getInstance(mContext);
			adapter.updateMessage(msg);
			
			return null;
		}
		
	} 

}

/*
 * Shows one mail message: a header view filled at view creation and an HTML body loaded from a
 * file into a web view that is created later. newInstance stores the message and options as
 * fragment arguments, and onCreate reads them back. The web view is built either in onResume or in
 * setContent, depending on the delayed-setup option; the null check on mWebView lets only one of
 * them create it. Long-pressing a link starts an action mode that copies the link URL to the
 * clipboard, and onDestroy detaches and destroys the web view.
 */
package ua.cv.westward.dvoffline.messages.viewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.messages.MailMessage;
import ua.cv.westward.dvoffline.messages.MessageHeadView;
import ua.cv.westward.dvoffline.messages.MessagesViewOptions;
import ua.cv.westward.dvoffline.ui.CustomWebView;
import ua.cv.westward.dvoffline.utils.UiUtils;

/**
 * Shows single message
 */
public class MessageFragment extends SherlockFragment implements View.OnLongClickListener {

	/**
	 * Message to show
	 */
	private MailMessage mMessage;
	/**
	 * Common options for messages
	 */
	private MessagesViewOptions mOptions;
	/**
	 * Message header
	 */
	private MessageHeadView mHeadView;
	/**
	 * Container for message body
	 */
	private FrameLayout mBodyWrapper;
	/**
	 * Shows actual message text
	 */
	private WebView mWebView;

	/**
	 * Bit values packed into the int given to setFlags, which tests the FLAG_UNREAD bit: flags 3
	 * gives 3 & 1 = 1, so unread, while flags 2 gives 0, so read.
	 */
	public static final int FLAG_UNREAD = 1;
	public static final int FLAG_DELETED = 2;

	/**
	 * Keys of the arguments bundle written by newInstance and read back in onCreate.
	 */
	public static final String TAG_MESSAGE = "Message";
	public static final String TAG_OPTIONS = "Options";

	/**
	 * Creates new instance of {@link MessageFragment}
	 * @param message message to display
	 * @param options common settings for messages viewing
	 * @return ready for use {@link MessageFragment}
	 */
	public static MessageFragment newInstance(MailMessage message, MessagesViewOptions options) {
		// Values go through the arguments bundle, so the framework can restore them when it
		// re-creates the fragment.
		final MessageFragment messageFragment = new MessageFragment();
		
		final Bundle args = new Bundle();
		args.putParcelable(TAG_MESSAGE, message);
		args.putParcelable(TAG_OPTIONS, options);
		messageFragment.setArguments(args);
		
		return messageFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Assumes creation through newInstance, because getArguments is null if no arguments were
		// set.
		final Bundle args = getArguments();
		mMessage = args.getParcelable(TAG_MESSAGE);
		mOptions = args.getParcelable(TAG_OPTIONS);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.message_fragment, container, false);

		mHeadView = (MessageHeadView)v.findViewById(R.id.header);
		mBodyWrapper = (FrameLayout)v.findViewById(R.id.wrapper);

		// Only the header is filled here; the body waits for the web view, which needs
		// mBodyWrapper to exist first.
		mHeadView.setMessage(mMessage);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Creates the web view only when delayed setup is off; the null check stops repeated
		// resumes from adding a second view.
		if (mWebView == null && !mOptions.getBrowserDelayedSetup()) {
			mWebView = setupWebView();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The web view is taken out of its container before it is destroyed.
		mBodyWrapper.removeAllViews();
		
		if (mWebView != null) {
			mWebView.destroy();
		}
	}

	/**
	 * Prepares web view for message display
	 * @return {@link WebView} ready to display some content
	 */
	@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
	private WebView setupWebView() {
		// Added to mBodyWrapper, so this must run after onCreateView has assigned that field.
		final CustomWebView wv = new CustomWebView(getActivity());
		mBodyWrapper.addView(wv);

		wv.setLongClickable(true);
		wv.setOnLongClickListener(this);

		if (mOptions.hasSoftwareLayer()) {
			// setLayerType exists only from API level 11, so older devices skip it even when the
			// option asks for a software layer.
			if (Build.VERSION.SDK_INT >= 11) wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		final WebSettings ws = wv.getSettings();
		ws.setAppCacheEnabled(false);
		ws.setDatabaseEnabled(false);
		ws.setJavaScriptEnabled(true);

		// The background color is applied only when the HTML file exists; loading is attempted
		// either way.
		final String fname = mOptions.getHtmlFilename(mMessage);
		if (new File(fname).exists()) {
			wv.setBackgroundColor(mOptions.getBackgroundColor());
		}
		wv.loadUrl("file://" + fname);

		return wv;
	}
	
	@Override
	public boolean onLongClick(View v) {
		boolean handled = false;
		
		// The cast holds because the listener is registered only on the web view in setupWebView.
		final WebView webview = (WebView)v; 
		final WebView.HitTestResult result = webview.getHitTestResult();
		// Only link anchors are handled; any other hit returns false, so the default long-press
		// behavior still runs.
		if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
			// For an anchor hit, the result's extra is the link URL, which the action mode later
			// copies.
			getSherlockActivity().startActionMode(new WebViewActionMode(getActivity(), result.getExtra()));
			handled = true;
		}
		
		return handled;
	}

	/**
	 * Returns message shown in fragment
	 * @return {@link MailMessage} instance 
	 */
	public MailMessage getMessage() {
		return mMessage;
	}

	/**
	 * Changes message read status
	 * @param value new status
	 */
	public void setUnread(boolean value) {
		// Updates the header and the in-memory message only; nothing is saved here.
		mHeadView.setUnread(value);
		mMessage.setOption(FLAG_UNREAD, value);
	}

	/**
	 * Changes message status
	 * @param flags new status value
	 */
	public void setFlags(int flags) {
		setUnread((flags & FLAG_UNREAD) > 0);
	}

	/**
	 * Launches message display in web view
	 */
	public void setContent() {
		// Counterpart of onResume: it creates the view only when delayed setup is on and no view
		// exists yet.
		if (mWebView == null && mOptions.getBrowserDelayedSetup()) mWebView = setupWebView();
	}

	/**
	 * Action mode for a long-pressed link, holding the URL taken from the hit test.
	 */
	private class WebViewActionMode implements ActionMode.Callback {

		private final Context mContext;
		private final String mHitTestResultExtra;
		
		public WebViewActionMode(Context context, String extra) {
			mContext = context;
			mHitTestResultExtra = extra;
		}
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.message_link_action, menu);
			mode.setTitle(R.string.title_mail_link_action);
			// Returning true lets the action mode start.
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// False means the menu was not changed.
			return false;
		}

		@Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean handled = false;
			// Acts only while the fragment is attached; otherwise it returns false and the mode
			// stays open.
			if (isAdded()) {
				switch (item.getItemId()) {
				case R.id.menu_action_copy:
					copyLink(mHitTestResultExtra);
					mode.finish();
					handled = true;
					break;
				}
			}

			return handled;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
		}
		
		private void copyLink(String url) {
			// Uses the android.text ClipboardManager, whose setText stores plain text.
			final ClipboardManager clipboard = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(url);
			UiUtils.showToast(mContext, R.string.msg_link_copied);
		}
		
	}
	
}

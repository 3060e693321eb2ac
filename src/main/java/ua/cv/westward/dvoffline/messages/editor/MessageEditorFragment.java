/*
 * Edits and sends a reply to the MailMessage passed under "Msg" in the fragment arguments. The
 * action button either cancels through the host callback or does an alternate send to a forum
 * topic or file comments, chosen from the message options. sendMessageToSite gathers the form into
 * a parameter map and runs it with the optional attachment on SendMsgTask, which delegates to
 * SendFileTask off the main thread. The response then either finishes through onMessageSent or
 * opens a warning dialog. The attachment path survives recreation, and mStateSaved suppresses UI
 * work while the instance state is saved.
 */
package ua.cv.westward.dvoffline.messages.editor;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.messages.MailMessage;
import ua.cv.westward.dvoffline.service.SendFileTask;
import ua.cv.westward.dvoffline.ui.WarningDialog;
import ua.cv.westward.dvoffline.utils.UiUtils;
import ua.cv.westward.dvoffline.utils.Utils;

public class MessageEditorFragment extends SherlockFragment implements View.OnClickListener {
	
    /**
     * Request code for the file picker, matched in onActivityResult.
     */
    private static final int ACTIVITY_CHOOSE_FILE = 1;

    /**
     * Bundle key for the attachment path kept across recreation.
     */
    private static final String TAG_ATTACH_FILE = "Attach";

	/**
	 * No-op callback used while detached, so a late response or click never calls into a dead
	 * activity.
	 */
	private static Callback sDummyCallbacks = new Callback() {
		@Override
		public void onMessageSent(boolean needUpdate) {
		}

		@Override
		public void onMessageCancel() {
		}
	};
	
	/**
	 * True from onSaveInstanceState until the next onResume. handleResponse does nothing in that
	 * window, because showing a dialog fragment after state is saved throws IllegalStateException.
	 */
	private boolean mStateSaved = false;
	
	private Callback mCallbacks = sDummyCallbacks;
	
	private MailMessage mMessage;
	
	private Action mAction;
	
    private CheckBox mAttachCheckbox;
    
    /**
     * Null means no attachment. The value is passed to the send task as it is.
     */
    private File mAttachFile;
    
    /**
     * Records whether the last send asked the site to delete the original, and is reported to the
     * host when the success response arrives.
     */
    private boolean mMessageDeleted;
    
	public static MessageEditorFragment getInstance(Bundle args) {
		MessageEditorFragment fragment = new MessageEditorFragment();
		fragment.setArguments(args);

		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Fails fast when the host cannot receive sent or cancel notifications.
		if (!(activity instanceof Callback)) {
			throw new IllegalStateException("Activity must implement fragment's callback interface");
		}
		
		mCallbacks = (Callback) activity;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		mCallbacks = sDummyCallbacks;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		// The editor cannot work without a message, so missing arguments stop creation.
		if (args == null || !args.containsKey("Msg")) {
			throw new IllegalStateException("MailMessage object must be provided.");
		}
		
		mMessage = args.getParcelable("Msg");
		// The forum option wins when both options are set: FORUM and COMMENTS together give
		// Action.FORUM.
		if (mMessage.getOption(MailMessage.OPTION_PM_FORUM)) {
			mAction = Action.FORUM;
		} else if (mMessage.getOption(MailMessage.OPTION_PM_FILE_COMMENT)) {
			mAction = Action.COMMENTS;
		} else {
			mAction = Action.CANCEL;
		}
		
		// Only the chosen attachment path is restored from saved state.
		if (savedInstanceState != null) {
			String attachPath = savedInstanceState.getString(TAG_ATTACH_FILE);
			if (attachPath != null) {
				mAttachFile = new File(attachPath);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.message_editor_fragment, container, false);
		
        TextView subject = (TextView) v.findViewById(R.id.subject);
        // The subject prefix string and the message text are joined and then rendered as HTML.
        subject.setText(Html.fromHtml(getString(R.string.pm_subj) + mMessage.getText()));
        
        Button btn = (Button) v.findViewById(R.id.btn_send);
        btn.setOnClickListener(this);
        btn = (Button) v.findViewById(R.id.btn_action);
        // The action button reads Cancel, send to forum or send to comments, from the action's
        // title resource.
        btn.setText(mAction.titleId);
        btn.setOnClickListener(this);
        
        mAttachCheckbox = (CheckBox) v.findViewById(R.id.attach_file);
        mAttachCheckbox.setOnClickListener(this);
        
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		mStateSaved = false;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (mAttachFile != null) {
			outState.putString(TAG_ATTACH_FILE, mAttachFile.getPath());
		}
		
		mStateSaved = true;
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful pick stores the file and shows its name beside the checkbox; a cancelled
        // pick unchecks the box.
        if (requestCode == ACTIVITY_CHOOSE_FILE) {
            if (resultCode == android.app.Activity.RESULT_OK) {

                Uri uri = data.getData();
                mAttachFile = ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                        ? copyToCache(uri) : new File(uri.getPath());
                mAttachCheckbox.setText(getString(R.string.check_attach_file) +
                        " (" + mAttachFile.getName() + ")");
            } else {
                mAttachCheckbox.setChecked(false);
                mAttachCheckbox.setText(R.string.check_attach_file);
            }
        }
    }

    /**
     * A content URI names no file, so its content is copied into the app's cache under the name
     * that the picker shows, and the copy is sent. A failed copy is shown as a toast.
     */
    private File copyToCache(Uri uri) {
        final ContentResolver resolver = getActivity().getContentResolver();
        // The last path segment is the fallback name when the provider gives no display name.
        String name = uri.getLastPathSegment();
        final Cursor c = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
        if (c != null) {
            if (c.moveToFirst() && c.getString(0) != null) {
                name = c.getString(0);
            }
            c.close();
        }
        // getName() drops any directory part, so the copy stays directly in the cache dir. For
        // example, "dir/a.txt" becomes "a.txt".
        final File file = new File(getActivity().getCacheDir(), new File(name).getName());
        try {
            final InputStream in = resolver.openInputStream(uri);
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[4096];
                int length;
                // Copies in 4096-byte chunks until read returns -1 at end of stream.
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            } finally {
                in.close();
                out.close();
            }
        } catch (IOException e) {
            UiUtils.showToast(getActivity(), e.getMessage());
        }
        return file;
    }
    
	/**
	 * Sets which action the secondary button performs and the title resource it shows.
	 */
	private enum Action{
		CANCEL(android.R.string.cancel),
		FORUM(R.string.btn_message_send_forum_title),
		COMMENTS(R.string.btn_message_send_comments_title);
		
		public final int titleId;
		
		private Action(int titleId) {
			this.titleId = titleId;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.attach_file:
			handleAttachFile();
			break;
		case R.id.btn_action:
			if (mAction == Action.CANCEL) {
				mCallbacks.onMessageCancel();
			} else {
				sendMessageToSite(true);
			}
			break;
		case R.id.btn_send:
			sendMessageToSite(false);
			break;
		}
	}
	
	public void sendMessageToSite(boolean sendAlternate) {
	    // Optional flags are added with value "1" only when their checkbox is checked.
	    Map<String, String> map = new HashMap<String, String>();
	    
	    map.put("id", String.valueOf(mMessage.getSiteId()));
	    map.put("to", mMessage.getAuthor());
	    map.put("subj", mMessage.getText());
	    map.put("comments", getStringValue(R.id.msg_body));
	    if (getCheckBoxValue(R.id.quote_source)) {
	        map.put("quot", "1");
	    }
	    // Reset on every send so that a previous send's choice does not leak into this one.
	    mMessageDeleted = false;
	    if (getCheckBoxValue(R.id.del_sent)) {
	        map.put("del", "1");
  		  	mMessageDeleted = true;
  		}
	    if (getCheckBoxValue(R.id.report_read)) {
	        map.put("otchet", "1");
	    }
	    if (getCheckBoxValue(R.id.save_sent)) {
	        map.put("outboxcopy", "1");
	    }

	    // With neither option set, an alternate send adds nothing and behaves like a plain send.
	    if (sendAlternate) {
	        if (mMessage.getOption(MailMessage.OPTION_PM_FORUM)) {	//Forum
	            map.put("komadd", "1");
	            map.put("topic", String.valueOf(mMessage.getExtraId()));
	        } else if (mMessage.getOption(MailMessage.OPTION_PM_FILE_COMMENT)) {	//Comments
	            map.put("komadd", "1");
	            map.put("file_id", String.valueOf(mMessage.getExtraId()));
	        }
	    }
	    map.put("a", "8");
	    map.put("com", "2");
	    map.put("d", "7");
	    
        // The parameters are positional, as map, attachment (possibly null), then a flag, and the
        // task passes them unchanged to SendFileTask.
        new SendMsgTask(getActivity()).execute(map, mAttachFile, true);
	}
	
    /**
     * doInBackground runs SendFileTask synchronously and returns its response; onPostExecute
     * handles it on the main thread and ignores a null result.
     */
    private class SendMsgTask extends AsyncTask<Object, Void, String> {
    	private final Context mContext;
    	
    	public SendMsgTask(Context context) {
    		// Holding the application context keeps the running task from referencing the
    		// activity.
    		mContext = context.getApplicationContext();
    	}
    	
        @Override
        protected String doInBackground(Object... params) {
        	SendFileTask t = new SendFileTask(mContext);
        	
        	t.execute(params);
        	
            return t.getResponse();
        }
        
        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                handleResponse(result);
            }
        }
    }

    private void handleResponse(String response) {
    	// Skips the response if the fragment was removed or its state was already saved.
    	if (isAdded() && !mStateSaved) {
    		// A response that starts with the site's fixed success text counts as sent; any other
    		// text is shown as an error.
    		if (response.startsWith("Сообщение отправлено")) {
    			UiUtils.showToast(getActivity(), response);
    			mCallbacks.onMessageSent(mMessageDeleted);
    		} else {
    			DialogFragment dlg = WarningDialog.newInstance(
    					R.string.error_title, response);
    			dlg.show(getFragmentManager(), "ErrorDialog");
    		}
    	}
    }
    
    private void handleAttachFile() {
        // By the time of the click the checkbox has already toggled: checked opens a picker for
        // any file type, and unchecked clears the attachment.
        if (getCheckBoxValue(R.id.attach_file)) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent = Intent.createChooser(intent, getString(R.string.msg_choose_file));
            startActivityForResult(intent, ACTIVITY_CHOOSE_FILE);
        } else {
            mAttachFile = null;
            mAttachCheckbox.setText(R.string.check_attach_file);
        }
    }
    
    private boolean getCheckBoxValue(int resId) {
        // Needs the view created in onCreateView; before that, getView() returns null.
        CheckBox checkBox = (CheckBox) getView().findViewById(resId);
        return checkBox.isChecked();
    }
    
    private String getStringValue(int resId) {
    	EditText editText = (EditText) getView().findViewById(resId);
    	return Utils.toStr(editText);
    }
	
	/**
	 * Must be implemented by the host activity, as onAttach enforces.
	 */
	public static interface Callback {
		void onMessageSent(boolean needUpdate);
		void onMessageCancel();
	}
}

/*
 * Lets the user type a reply to one forum topic and send it to the site. The topic arrives as a
 * parcelable argument, and its title fills the subject view. Send builds a URL form body from the
 * topic's forum and theme ids plus the typed text, then hands it to SendPostTask off the UI
 * thread. The reply comes back through handleResponse, which either reports success to the host
 * activity or shows a warning dialog; Cancel reports at once. The host activity must implement
 * Callback, and between detach and the next attach all calls go to a no-op callback.
 */
package ua.cv.westward.dvoffline.forum.editor;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.forum.ForumTopic;
import ua.cv.westward.dvoffline.service.SendForumPostTask;
import ua.cv.westward.dvoffline.ui.WarningDialog;
import ua.cv.westward.dvoffline.utils.URLFormEncoder;
import ua.cv.westward.dvoffline.utils.UiUtils;
import ua.cv.westward.dvoffline.utils.Utils;

public class PostEditorFragment extends SherlockFragment {

    private final static Callback sDummyCallback = new Callback() {
        @Override
        public void onForumEditorAction(boolean sent) {
        }
    };

    public interface Callback {
        void onForumEditorAction(boolean sent);
    }

    private Callback mCallback = sDummyCallback;

    private ForumTopic mTopic;

    private EditText mPostEditText;

    /**
     * The topic is kept in the arguments bundle, so onCreate can read it back after the system
     * recreates the fragment.
     */
    public static PostEditorFragment newInstance(ForumTopic topic) {
        final PostEditorFragment fragment = new PostEditorFragment();
        final Bundle args = new Bundle();
        args.putParcelable("Forum.Topic", topic);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time when the host cannot receive the editor's result.
        if (!(activity instanceof Callback)) {
            throw new IllegalStateException("Activity must " +
                    "implement fragment's callback interface");
        }

        mCallback = (Callback) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = sDummyCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTopic = getArguments().getParcelable("Forum.Topic");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.post_editor_fragment, container,
                false);

        mPostEditText = (EditText) v.findViewById(R.id.edit_post);

        final TextView subject = (TextView) v.findViewById(R.id.subject);
        subject.setText(mTopic.getTitle());

        final Button sendBtn = (Button) v.findViewById(R.id.btn_send);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked button's window token is used to close the keyboard.
                hideSoftKeyboard(v);
                sendPostToSite();
            }
        });

        final Button cancelBtn = (Button) v.findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard(v);
                // false tells the host that nothing was sent.
                mCallback.onForumEditorAction(false);
            }
        });

        return v;
    }

    private void sendPostToSite() {
        final URLFormEncoder encoder = new URLFormEncoder();
        // Form fields: f carries the topic's forum id, t its theme id and post the editor text.
        // The encoded string is passed on under the key Msg.Enc.
        encoder.add("f", String.valueOf(mTopic.getForumId()));
        encoder.add("t", String.valueOf(mTopic.getThemeId()));
        encoder.add("post", Utils.toStr(mPostEditText));

        final Bundle args = new Bundle();
        args.putString("Msg.Enc", encoder.toString());

        new SendPostTask(getActivity()).execute(args);
    }

    private void handleResponse(String response) {
        // The task can finish after the fragment has left its activity, when getActivity and
        // getFragmentManager are no longer usable, so the result is dropped.
        if (!isAdded()) return;
        // Only a reply that begins with this fixed prefix counts as success; it is shown as a
        // toast and the host is told the post was sent. Any other text is shown in full in an
        // error dialog.
        if (response.startsWith("Сообщение отправлено")) {
            UiUtils.showToast(getActivity(), response);
            mCallback.onForumEditorAction(true);
        } else {
            final DialogFragment dlg = WarningDialog.newInstance(R.string.error_title,
                    response);
            dlg.show(getFragmentManager(), "ErrorDialog");
        }
    }

    private void hideSoftKeyboard(View v) {
        final InputMethodManager imm = (InputMethodManager) getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private class SendPostTask extends AsyncTask<Bundle, Void, String> {

        private final Context mContext;

        public SendPostTask(Context context) {
            // Only the application context is kept for the background work.
            mContext = context.getApplicationContext();
        }

        @Override
        protected String doInBackground(Bundle... params) {
            final Bundle args = params[0];
            final SendForumPostTask task = new SendForumPostTask(mContext);
            task.execute(args);
            // Whatever SendForumPostTask reports becomes the result; null leads to neither a toast
            // nor a dialog.
            return task.getResponse();
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                handleResponse(result);
            }
        }
    }

}

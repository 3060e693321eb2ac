/*
 * Asks for a search query and whether to search the web, and reports the answer to the host
 * activity through Callbacks. newInstance stores a starting query and an optional message in the
 * arguments. onCreateView builds the dialog from a shared template, inflating the search form into
 * its content frame, and onViewCreated fills in the arguments. OK with non-empty text sends the
 * query and dismisses; the Cancel button or cancelling the dialog reports cancellation.
 */
package ua.cv.westward.dvoffline.articles.search;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.utils.Utils;

public class SearchDialog extends DialogFragment
	implements View.OnClickListener {

	private static final String TAG_QUERY = "Query";
	private static final String TAG_MESSAGE = "Message";

	/**
	 * The host activity must implement this; onAttach enforces it.
	 */
	public interface Callbacks {
		void onSearchQueryEntered(String query, boolean isWebSearch);
		void onSearchCancelled();
	}

	private Callbacks mCallbacks;

	private EditText mQueryEdit;
	private TextView mMessageText;
	private CheckBox mWebSearchCheck;

	/**
	 * Either value may be null; a null or empty message keeps the message line hidden.
	 */
	public static SearchDialog newInstance(String query, String msg) {
		SearchDialog dlg = new SearchDialog();

		Bundle args = new Bundle();
		args.putString(TAG_QUERY, query);
		args.putString(TAG_MESSAGE, msg);
		dlg.setArguments(args);

		return dlg;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// A host without the interface fails as soon as the dialog attaches, not on the first
		// click.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callback interface");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Cleared on detach; every use of the callbacks checks for null first.
		mCallbacks = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NORMAL, R.style.Theme_Custom_Holo_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_holo_template, container);

		TextView title = (TextView) v.findViewById(R.id.title);
		title.setText(R.string.dlg_articles_search_title);

		FrameLayout content = (FrameLayout) v.findViewById(R.id.content);
		inflater.inflate(R.layout.articles_search_dialog, content);

		mQueryEdit = (EditText) v.findViewById(R.id.query_edit);
		mMessageText = (TextView) v.findViewById(R.id.message_text);
		mWebSearchCheck = (CheckBox) v.findViewById(R.id.web_search_check);

		// Hidden until onViewCreated shows any message from the arguments.
		showMessage(null);

		v.findViewById(R.id.cancel_btn).setOnClickListener(this);
		v.findViewById(R.id.ok_btn).setOnClickListener(this);

		return v;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Bundle args = getArguments();
		// Runs after onCreateView has bound the fields, so the views are ready for the stored
		// query and message.
		mQueryEdit.setText(args.getString(TAG_QUERY));
		showMessage(args.getString(TAG_MESSAGE));
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (mCallbacks != null)
			mCallbacks.onSearchCancelled();
	}

	/* OnClickListener */

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_btn:
			// Without an attached host, the dialog stays open.
			if (mCallbacks != null) {
				mCallbacks.onSearchCancelled();
				dismiss();
			}
			break;
		case R.id.ok_btn:
			// An empty query leaves the dialog open and sends nothing.
			if (!Utils.isEmpty(mQueryEdit) && mCallbacks != null) {
				String query = Utils.toStr(mQueryEdit);
				boolean isWebSearch = mWebSearchCheck.isChecked();

				mCallbacks.onSearchQueryEntered(query, isWebSearch);
				dismiss();
			}
			break;
		}
	}
	
	/* Private */

	private void showMessage(String msg) {
		// Hides the line completely when there is no text, so it takes no space in the layout.
		if (!Utils.isEmpty(msg)) {
			mMessageText.setText(msg);
			mMessageText.setVisibility(View.VISIBLE);
		} else {
			mMessageText.setText(null);
			mMessageText.setVisibility(View.GONE);
		}
	}
}

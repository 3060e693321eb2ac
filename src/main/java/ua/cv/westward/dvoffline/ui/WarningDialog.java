/*
 * Dialog fragment that shows a title resource and a message text in the shared dialog template,
 * and closes on its one button. newInstance puts both values into the fragment arguments, which
 * survive re-creation. onCreateView reads them back into the views.
 */
package ua.cv.westward.dvoffline.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import ua.cv.westward.dvoffline.R;

/**
 * Dialog with a title, a message and one button that closes it.
 */
public class WarningDialog extends DialogFragment implements View.OnClickListener {
	private static final String TAG_TITLE = "Title";
	private static final String TAG_MESSAGE = "Message";

	/**
	 * Use this method and not the constructor; without arguments, onCreateView fails on
	 * getArguments().
	 */
	public static WarningDialog newInstance(int titleRes, String message) {
		WarningDialog dlg = new WarningDialog();

		Bundle args = new Bundle();
		args.putInt(TAG_TITLE, titleRes);
		args.putString(TAG_MESSAGE, message);
		dlg.setArguments(args);

		return dlg;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Custom_Holo_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_holo_template, container, false);

		TextView title = (TextView) v.findViewById(R.id.title);
		title.setText(getArguments().getInt(TAG_TITLE));

		FrameLayout content = (FrameLayout) v.findViewById(R.id.content);
		// The warning layout goes inside the template's content frame, so the message view can
		// only be looked up after this line.
		inflater.inflate(R.layout.warning_dialog, content);

		TextView message = (TextView) v.findViewById(R.id.message);
		message.setText(getArguments().getString(TAG_MESSAGE));

		// The OK button closes the dialog; there is nothing to cancel.
		v.findViewById(R.id.ok_btn).setOnClickListener(this);
		v.findViewById(R.id.cancel_btn).setVisibility(View.GONE);

		return v;
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}
}

/*
 * Shows a login dialog, checks the entered login and password, remembers the last accepted login
 * and hands both to the background service as an authorisation command. onCreate opens the private
 * "auth" preferences before onCreateView reads the saved login from them. onClick validates in a
 * fixed order and stops at the first failure, leaving the dialog open with a red message. Only a
 * fully valid OK press or any other button closes it.
 */
package ua.cv.westward.dvoffline.messages;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.service.ServiceCommand;
import ua.cv.westward.dvoffline.utils.Commands;
import ua.cv.westward.dvoffline.utils.LinkMovementMethod;
import ua.cv.westward.dvoffline.utils.Utils;

public class AuthorisationDialog extends DialogFragment implements View.OnClickListener {
	private static final String PREFERENCES = "auth";
	private static final String TAG_LOGIN = "login";

	public static final String TAG_MESSAGE = "Message";

	/**
	 * The message is carried in the fragment arguments rather than a constructor, so it is still
	 * there when the fragment is recreated.
	 */
	public static AuthorisationDialog newInstance(String msg) {
		AuthorisationDialog dlg = new AuthorisationDialog();

		Bundle args = new Bundle();
		args.putString(TAG_MESSAGE, msg);
		dlg.setArguments(args);

		return dlg;
	}

	private TextView mMessage;
	private EditText mLogin;
	private EditText mPassword;

	private SharedPreferences mPrefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Custom_Holo_Dialog);

		mPrefs = getActivity().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The shared dialog template supplies the title and buttons, and this dialog's own fields
		// are inflated into its content frame.
		View v = inflater.inflate(R.layout.dialog_holo_template, container);

		TextView title = (TextView) v.findViewById(R.id.title);
		title.setText(R.string.msg_auth_title);

		FrameLayout content = (FrameLayout) v.findViewById(R.id.content);
		inflater.inflate(R.layout.authorisation_dialog, content);

		mMessage = (TextView) v.findViewById(R.id.message);
		mLogin = (EditText) v.findViewById(R.id.login);
		mPassword = (EditText) v.findViewById(R.id.password);

		String message = getArguments().getString(TAG_MESSAGE);
		// The message is parsed as HTML, and links in it become clickable; with no message the
		// layout's default text stays.
		if (message != null) {
			mMessage.setText(Html.fromHtml(message));
			mMessage.setMovementMethod(LinkMovementMethod.getInstance());
		}

		String lastLogin = mPrefs.getString(TAG_LOGIN, "");
		mLogin.setText(lastLogin);

		v.findViewById(R.id.ok_btn).setOnClickListener(this);
		v.findViewById(R.id.cancel_btn).setOnClickListener(this);

		return v;
	}

	@Override
	public void onClick(View v) {
		// A click that arrives after the fragment was detached would fail on getActivity and
		// getResources, so it is ignored.
		if (!isAdded())
			return;

		// Any button other than OK skips validation and just dismisses.
		if (v.getId() == R.id.ok_btn) {
			String login = Utils.toStr(mLogin);

			if (Utils.isEmpty(login)) {
				showMessage(R.string.msg_auth_empty_login, R.color.app_error_color);
				return;
			} else if (login.length() > 64) {
				showMessage(R.string.msg_auth_long_login, R.color.app_error_color);
				return;
			}

			// Accepts only Latin letters, digits, dot, hyphen, underscore, colon and space; the
			// anchors make find match the whole login, so "ab/c" fails.
			Pattern p = Pattern.compile("^[A-Za-z\\.\\-\\d_: ]+$");
			Matcher m = p.matcher(login);

			if (!m.find()) {
				showMessage(R.string.msg_auth_bad_login, R.color.app_error_color);
				return;
			}

			String password = Utils.toStr(mPassword);

			if (Utils.isEmpty(password)) {
				showMessage(R.string.msg_auth_empty_password, R.color.app_error_color);
				return;
			} else if (password.length() > 70) {
				showMessage(R.string.msg_auth_long_password, R.color.app_error_color);
				return;
			}

			SharedPreferences.Editor ed = mPrefs.edit();
			ed.putString(TAG_LOGIN, login);
			// commit writes synchronously, so the login is saved before the service starts.
			ed.commit();

			Bundle args = new Bundle();
			args.putString("Login", login);
			args.putString("Paswd", password);
			
			Commands.startService(getActivity(), ServiceCommand.AUTHORISATION, args);
		}
		
		dismiss();
	}

	private void showMessage(int msg, int color) {
		mMessage.setTextColor(getResources().getColor(color));
		mMessage.setText(msg);
	}
}

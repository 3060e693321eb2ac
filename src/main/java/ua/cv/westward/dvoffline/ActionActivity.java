/*
 * Runs a delete or reply action passed in its Intent extras without showing a screen. Api.Cmd
 * picks the command and Msg carries the MailMessage. Either known command cancels the mail
 * notification, and the activity finishes at once in every case.
 */
package ua.cv.westward.dvoffline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ua.cv.westward.dvoffline.messages.MailMessage;
import ua.cv.westward.dvoffline.messages.MessagesFeed;
import ua.cv.westward.dvoffline.messages.editor.MessageEditorActivity;
import ua.cv.westward.dvoffline.service.AsyncDeleteMessage;
import ua.cv.westward.dvoffline.utils.Notification;

public class ActionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getIntent().getExtras();
		// A missing or unknown command falls through to finish without cancelling the
		// notification.
		if (args.containsKey("Api.Cmd")) {
			String cmd = args.getString("Api.Cmd");
			if (cmd.equals("Msg.Delete")) {
				MailMessage msg = args.getParcelable("Msg");
				if (msg != null) performDeleteMessage(msg);
				Notification.MAIL.cancel(this);
			} else if (cmd.equals("Msg.Reply")) {
				MailMessage msg = args.getParcelable("Msg");
				if (msg != null) performReplyMessage(msg);
				Notification.MAIL.cancel(this);
			}
		}
		finish();
	}

	private void performDeleteMessage(MailMessage msg) {
		AsyncDeleteMessage task = new AsyncDeleteMessage(this);
		task.execute(msg,"del",MessagesFeed.inbox.name(),true);
	}

	private void performReplyMessage(MailMessage msg) {
		Intent i = new Intent(this, MessageEditorActivity.class);
		i.putExtra("Msg", msg);
		startActivity(i);
	}
}

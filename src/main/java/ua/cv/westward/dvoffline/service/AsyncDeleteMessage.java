/*
 * Deletes a mail message in the background by removing its cached files, then its database row,
 * and then sending the same command to the site through MessagesApiCommandTask. publishProgress
 * fires the callback on the UI thread as soon as the local copy is gone, before the network call
 * starts.
 */
package ua.cv.westward.dvoffline.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.messages.MailMessage;
import ua.cv.westward.dvoffline.utils.FileUtils;

public class AsyncDeleteMessage extends AsyncTask<Object, Void, Void> {
	private final Context mContext;
	private Callback mCallback;
	
	public AsyncDeleteMessage(Context context) {
		mContext = context.getApplicationContext();
	}


	public void setCallback(Callback callback) {
		mCallback = callback;
	}


	@Override
	protected Void doInBackground(Object... params) {
		// Parameters are positional: the message, the API command, the mailbox feed, and a
		// non-null Boolean that asks for a mailbox sync afterwards.
		MailMessage msg = (MailMessage) params[0];
		String command = (String) params[1];
		String feed = (String) params[2];
		boolean requestSync = (Boolean) params[3];
		
		final String basePath = FileUtils.getCacheDir(mContext, "mail", false);
		FileUtils.deleteMessage(basePath, msg);
		
		DBAdapter adapter = DBAdapter.getInstance(mContext);
		adapter.deleteMessage(msg);
		
		publishProgress();

		Bundle args = new Bundle();
		args.putString("Mailbox", feed);
		args.putString("Api.Cmd", command);
		args.putInt("Msg.Id", msg.getSiteId());
		
		if (requestSync)
			args.putBoolean("Sync", true);
		
		MessagesApiCommandTask task = new MessagesApiCommandTask(mContext);
		// Runs synchronously on this background thread; its errors are broadcast rather than
		// thrown.
		task.execute(args);

		return null;
	}
	
	
	@Override
	protected void onProgressUpdate(Void... values) {
		if (mCallback != null) mCallback.onMessageDeleted();
	}


	public interface Callback {
		void onMessageDeleted();
	}
}

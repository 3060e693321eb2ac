/*
 * Starts background work according to bits in the preference update flags: periodic and startup
 * checks dispatch service commands through Commands.startService, while daily housekeeping runs
 * two AsyncTasks against DBAdapter. The helper holds only the application context and preferences,
 * so each call rereads the flags and acts on their current values.
 */
package ua.cv.westward.dvoffline.helper;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import ua.cv.westward.dvoffline.Preferences;
import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.helper.net.HttpHelper;
import ua.cv.westward.dvoffline.messages.SiteMessage;
import ua.cv.westward.dvoffline.service.ServiceCommand;
import ua.cv.westward.dvoffline.types.ArticlesDownloaderOptions;
import ua.cv.westward.dvoffline.utils.Commands;
import ua.cv.westward.dvoffline.utils.UiUtils;

public class TaskHelper {
	private final Context mContext;
	private final Preferences mPrefs;
	
	public TaskHelper(Context context) {
		mContext = context.getApplicationContext();
		mPrefs = Preferences.getInstance(context);
	}
	
	public void startPeriodicTasks() {
		final int updateFlags = mPrefs.getUpdateFlags();

		// Categories and news are requested only while the UPDATE_ARTICLES_ENABLED bit is clear
		// and the device reports a connection.
		if ((updateFlags & Preferences.UPDATE_ARTICLES_ENABLED) == 0 && HttpHelper.isConnected(mContext)) {
			if ((updateFlags & Preferences.UPDATE_CATEGORIES) > 0) {
				Commands.startService(mContext, ServiceCommand.UPDATE_CATEGORIES, null);
			}
			if ((updateFlags & Preferences.UPDATE_NEWS_MESSAGES) > 0) {
				Commands.startService(mContext, ServiceCommand.UPDATE_NEWS, null);
			}
		}
		// The daily block runs even without a connection; the DAILY timestamp is written right
		// after the tasks are launched, not when they finish.
		if ((updateFlags & Preferences.UPDATE_DAILY) > 0) {
			if ((updateFlags & Preferences.UPDATE_ARTICLES_ENABLED) == 0)
				Commands.startService(mContext, ServiceCommand.CLEANUP_ARTICLES, null);
			final ArticlesDownloaderOptions options = mPrefs.getDownloaderOptions();
			// The favorites limit is only checked when favorites are not trimmed automatically by
			// cleanup.
			if (!options.deleteFavorites)
				new FavoritesCountTask().execute(options);
			new DeleteErrorMessagesTask().execute();
			mPrefs.setTimestamp(Preferences.Timestamp.DAILY);
		}
	}
	
	/**
	 * Each flag bit is tested on its own, so any combination of the three commands may start; none
	 * start without a connection.
	 */
	public void startStartupTasks() {
		final int updateFlags = mPrefs.getUpdateFlags();
		if (HttpHelper.isConnected(mContext)) {
			if ((updateFlags & Preferences.UPDATE_ARTICLES_STARTUP) != 0)
				Commands.startService(mContext, ServiceCommand.REFRESH_SECTIONS, null);
			if ((updateFlags & Preferences.UPDATE_PM_STARTUP) != 0)
				Commands.startService(mContext, ServiceCommand.SYNC_MAILBOXES, null);
			if ((updateFlags & Preferences.UPDATE_FORUM_STARTUP) != 0)
				Commands.startService(mContext, ServiceCommand.UPDATE_FORUMS, null);
		}
	}
	
	private class DeleteErrorMessagesTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Seven days in seconds, 604800, subtracted from now in epoch seconds to give the
			// cutoff for error messages.
			final long keep = 7 * 24 * 60 * 60;
			final long now = System.currentTimeMillis() / 1000;
			long date = now - keep;
			DBAdapter dba = DBAdapter.getInstance(mContext);
			// message type 1: errors
			dba.deleteMessages(SiteMessage.TYPE_ERROR, date);
			return null;
		}
	}
	
	/**
	 * Queries the favorites over the limit off the UI thread, then shows the toast from
	 * onPostExecute on the UI thread.
	 */
	private class FavoritesCountTask extends AsyncTask<Object, Void, ArrayList<DBAdapter.FavoritesInfo>> {
		@Override
		protected ArrayList<DBAdapter.FavoritesInfo> doInBackground(Object... params) {
			final ArticlesDownloaderOptions options = (ArticlesDownloaderOptions) params[0];
			DBAdapter dba = DBAdapter.getInstance(mContext);
			return dba.getFavoritesCount(options.maxFavoritesCount);
		}
		
		@Override
		protected void onPostExecute(ArrayList<DBAdapter.FavoritesInfo> result) {
			// A single toast is shown whatever the number of entries returned.
			if (result.size() > 0)
				UiUtils.showToast(mContext, R.string.msg_favorites_limit);
		}
	}
}

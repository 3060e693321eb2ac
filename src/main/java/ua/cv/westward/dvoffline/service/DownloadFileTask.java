/*
 * Downloads one file into the download folder and tracks it as a row in the DOWNLOADS table.
 * performTask inserts the row first, keeps its id in mDownloadInfo, fetches the file and then
 * marks the row finished, while handleException marks the same row failed. Notifications show the
 * start, the completion or the error. UPDATE_DOWNLOADS is broadcast on both success and failure so
 * that download lists reread the table.
 */
package ua.cv.westward.dvoffline.service;

import android.content.Context;
import android.os.Bundle;

import java.io.File;

import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.downloads.DownloadInfo;
import ua.cv.westward.dvoffline.helper.net.HttpHelper;
import ua.cv.westward.dvoffline.informer.TaskEvent;
import ua.cv.westward.dvoffline.utils.FileUtils;
import ua.cv.westward.dvoffline.utils.Notification;

public class DownloadFileTask extends AbstractServiceTask {
	public static final String TAG_FILE_URL = "FileUrl";
	public static final String TAG_FILE_SIZE = "FileSize";
	
	private DBAdapter mDBAdapter;
	/**
	 * Holds the row id that updateDB targets and is read by handleException.
	 */
	private DownloadInfo mDownloadInfo;
	
	public DownloadFileTask(Context context) {
		super(context);
	}

	@Override
	protected void performTask(Bundle args) throws Exception {
		sendMessage(TaskEvent.START);
		
		String url = args.getString(TAG_FILE_URL);
		String size = args.getString(TAG_FILE_SIZE);
		
		File path = FileUtils.getDownloadPath();
		File file = new File(path, FileUtils.getFileName(url));
		
		mDownloadInfo = new DownloadInfo(file.getPath(), size);
		mDBAdapter = DBAdapter.getInstance(getContext());
		
		long id = mDBAdapter.insert("DOWNLOADS", mDownloadInfo.getNewValues());
		// The id returned by the insert is the value updateDB later matches against _id.
		mDownloadInfo.setRecordId(id);
		
		Notification.LOAD_START.showDownloadStart(getContext(), url);
		
		HttpHelper helper = HttpHelper.getInstance(getContext());
		helper.getFile(url, file);
		
		mDownloadInfo.setDownloadFinished();
		updateDB();
		
		Notification.LOAD_DONE.showDownloadDone(getContext(), file.getPath());
		sendMessage(TaskEvent.UPDATE_DOWNLOADS);
		sendMessage(TaskEvent.STOP);
	}

	@Override
	protected void handleException(Exception e) {
		// Marks the row as failed, shows the error notification and refreshes the downloads list
		// before the base class broadcasts ERROR. A failure before the row exists marks no row.
		if (mDownloadInfo != null) {
			mDownloadInfo.setError(e.getMessage());
			updateDB();
		}
		Notification.LOAD_ERROR.showDownloadError(getContext(), e.getMessage());
		sendMessage(TaskEvent.UPDATE_DOWNLOADS);
		super.handleException(e);
	}


	/**
	 * Writes the current state of mDownloadInfo to the row with that id, e.g. record id 7 updates
	 * the row where _id=7.
	 */
	private void updateDB() {
		final String where = "_id=?";
		final String[] argv = { String.valueOf(mDownloadInfo.getRecordId()) };
		mDBAdapter.update("DOWNLOADS", mDownloadInfo.getUpdateValues(), where, argv);
	}
}

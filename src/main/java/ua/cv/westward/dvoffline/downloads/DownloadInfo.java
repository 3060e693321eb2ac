/*
 * Tracks a single attachment download and its matching database row. A download starts in STARTED
 * with a size text. setDownloadFinished moves it to FINISHED and reads the real file size, while
 * setError moves it to ERROR and deletes the file. mMessage holds the size text while STARTED, the
 * error text on ERROR and null once finished. getNewValues and getUpdateValues build the
 * ContentValues for inserting and updating the row.
 */
package ua.cv.westward.dvoffline.downloads;

import android.content.ContentValues;

import java.io.File;

import ua.cv.westward.dvoffline.db.DownloadsCursorWrapper;
import ua.cv.westward.dvoffline.utils.FileUtils;

/**
 * Storage of the informations about attachment's downloads
 */
public class DownloadInfo {
    private final String mFilePath;
    private long mFileSize;
    private boolean mFileExists;
    private long mRecordId;
    private Status mStatus;
    private long mDate;
    private String mMessage;

    /**
     * The record id stays 0 until setRecordId supplies the inserted row's id. The path is
     * normalised by File.getPath, and fSize is kept in mMessage so that getFileSize can show it
     * while STARTED.
     */
    public DownloadInfo(final String fName, final String fSize) {
        mRecordId = 0;
        File f = new File(fName);
        mFilePath = f.getPath();
        mStatus = Status.STARTED;
        mDate = System.currentTimeMillis();
        mMessage = fSize;
        mFileSize = 0;
        mFileExists = false;
    }

    /**
     * File existence and size are read from disk right now, so a FINISHED record can report its
     * file as missing.
     */
    public DownloadInfo(final DownloadsCursorWrapper c) {
        mRecordId = c.getRecordId();
        mFilePath = c.getFilePath();
        mStatus = c.getStatus();
        mDate = c.getDate();
        mMessage = c.getErrorMessage();
        getFileInfo();
    }

    public void setRecordId(final long recordID) {
        mRecordId = recordID;
    }

    public void setDownloadFinished() {
        mStatus = Status.FINISHED;
        mDate = System.currentTimeMillis();
        mMessage = null;
        getFileInfo();
    }

    /**
     * The partial file is deleted and the size fields are reset even if the delete fails, because
     * the result of delete is ignored.
     */
    public void setError(final String message) {
        mStatus = Status.ERROR;
        mDate = System.currentTimeMillis();
        mMessage =  message;
        deleteFile();
    }

    public long getRecordId() {
        return mRecordId;
    }

    public String getFileName() {
        return FileUtils.getFileName(mFilePath);
    }

    public String getFilePath() {
        return mFilePath;
    }

    public Status getStatus() {
        return mStatus;
    }

    public long getDate() {
        return mDate;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * A STARTED download returns the size text it was created with. Any other status formats
     * mFileSize, so an ERROR download formats 0 after deleteFile has reset it.
     */
    public String getFileSize() {
        return mStatus ==  Status.STARTED ? mMessage
                :FileUtils.formatByteCount(mFileSize, true);
    }

    public boolean isFileExists() {
        return mFileExists;
    }

    /**
     * This builds values for the insert, and the record id is left out. getUpdateValues omits path
     * because mFilePath is final and cannot change.
     */
    public ContentValues getNewValues() {
        ContentValues cv = new ContentValues();

        cv.put("path", mFilePath);
        cv.put("status", mStatus.name());
        cv.put("date", mDate);
        cv.put("message", mMessage);

        return cv;
    }

    public ContentValues getUpdateValues() {
        ContentValues cv = new ContentValues();

        cv.put("status", mStatus.name());
        cv.put("date", mDate);
        cv.put("message", mMessage);

        return cv;
    }

    /**
     * File.length gives 0 for a file that does not exist, so a missing file shows size 0.
     */
    private void getFileInfo() {
        File f = new File(mFilePath);
        mFileExists = f.exists();
        mFileSize = f.length();
    }

    private void deleteFile() {
        File f = new File(mFilePath);
        f.delete();
        mFileExists = false;
        mFileSize = 0;
    }
}

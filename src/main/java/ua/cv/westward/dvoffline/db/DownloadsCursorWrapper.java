/*
 * Reads rows of the DOWNLOADS table by fixed column positions and supplies the query whose column
 * order those positions rely on.
 */
package ua.cv.westward.dvoffline.db;

import android.database.Cursor;
import android.database.CursorWrapper;

import ua.cv.westward.dvoffline.downloads.Status;

public class DownloadsCursorWrapper extends CursorWrapper {
    /**
     * Newest records come first, and the indexes below expect the SELECT * column order _id, path,
     * status, date, message.
     */
    private static final String QUERY = "SELECT * FROM DOWNLOADS ORDER BY date DESC";
    private static final int _id = 0;
    private static final int path = 1;
    private static final int status = 2;
    private static final int date = 3;
    private static final int message = 4;

    public DownloadsCursorWrapper(final Cursor cursor) {
        super(cursor);
    }

    public static String getQuery() {
        return QUERY;
    }

    public long getRecordId() {
        return getLong(_id);
    }

    public String getFilePath() {
        return getString(path);
    }

    /**
     * The status column holds an enum constant name. A null or unrecognised value makes valueOf
     * throw, and the row is then reported as ERROR.
     */
    public Status getStatus() {
        Status s;
        try {
            s = Status.valueOf(getString(status));
        } catch (Exception e) {
            s = Status.ERROR;
        }

        return s;
    }

    public long getDate() {
        return getLong(date);
    }

    public String getErrorMessage() {
        return getString(message);
    }
}

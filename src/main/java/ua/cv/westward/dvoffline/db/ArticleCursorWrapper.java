/*
 * Wraps an article cursor without changing its behaviour and exposes the column positions of the
 * documented table layout as constants.
 */
package ua.cv.westward.dvoffline.db;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Table structure
 * [id] [siteid] [section] [sectname] [category] [catname] [title]
 * [date] [author] [options] [load_ts] [comments] [comments_ts]
 * [file] [file_size]
 */
public class ArticleCursorWrapper extends CursorWrapper {
    /**
     * These positions hold only when the query returns the columns in exactly this order, as
     * SELECT * does on a table with this layout. Reordering or adding a column before file_size
     * shifts every later index.
     */
    public static final int id = 0;
    public static final int siteid = 1;
    public static final int section = 2;
    public static final int sectname = 3;
    public static final int category = 4;
    public static final int catname = 5;
    public static final int title = 6;
    public static final int date = 7;
    public static final int author = 8;
    public static final int options = 9;
    public static final int load_ts = 10;
    public static final int comments = 11;
    public static final int comments_ts = 12;
    public static final int file = 13;
    public static final int file_size = 14;

    public ArticleCursorWrapper(final Cursor cursor) {
        super(cursor);
    }
}

/*
 * Builds the downloads cursor: buildCursor runs the query that DownloadsCursorWrapper supplies
 * through the shared DBAdapter and wraps the result, so the wrapper always reads the columns of
 * its own query.
 */
package ua.cv.westward.dvoffline.downloads;

import android.content.Context;
import android.database.Cursor;

import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.db.DownloadsCursorWrapper;
import ua.cv.westward.dvoffline.types.AbstractCursorLoader;

/**
 * Loads all downloads, newest first.
 */
public class DownloadsCursorLoader extends AbstractCursorLoader {

    public DownloadsCursorLoader(final Context context) {
        super(context);
    }

    @Override
    protected Cursor buildCursor() {
        final DBAdapter dba = DBAdapter.getInstance(getContext());
        return new DownloadsCursorWrapper(dba.rawQuery(DownloadsCursorWrapper.getQuery(), null));
    }
}

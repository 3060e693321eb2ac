/*
 * Shows one download per cursor row. An empty DownloadInfoView is made only when no view can be
 * reused, and each bind reads the cursor's current row into a DownloadInfo for the view.
 */
package ua.cv.westward.dvoffline.downloads;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import ua.cv.westward.dvoffline.db.DownloadsCursorWrapper;

/**
 * Builds DownloadInfoView rows for a DownloadsCursorWrapper cursor.
 */
public class DownloadsCursorAdapter extends CursorAdapter {

    public DownloadsCursorAdapter(final Context context, final Cursor c) {
        // Flags 0: new data arrives only by changing the cursor.
        super(context, c, 0);
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        return new DownloadInfoView(context);
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        // The cast requires the cursor to be a DownloadsCursorWrapper, such as the one
        // DownloadsCursorLoader builds.
        final DownloadInfo info = new DownloadInfo((DownloadsCursorWrapper) cursor);
        ((DownloadInfoView) view).setData(info);
    }
}

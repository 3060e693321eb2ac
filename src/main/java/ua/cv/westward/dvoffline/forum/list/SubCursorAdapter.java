/*
 * Binds forum rows below a parent to SubListItem views, which also show last-post details, and
 * hands out each row as a ForumCategory.
 */
package ua.cv.westward.dvoffline.forum.list;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import ua.cv.westward.dvoffline.forum.ForumCategory;

public class SubCursorAdapter extends CursorAdapter {

    private boolean mActionMode;

    public SubCursorAdapter(Context context, Cursor c) {
        super(context, c, 0);
    }

    public void setActionMode(boolean mode) {
        mActionMode = mode;
    }

    @Override
    public Object getItem(int position) {
        final Cursor c = (Cursor) super.getItem(position);
        // A fresh ForumCategory per call; null when no row is returned.
        return c != null ? new ForumCategory(c) : null;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return new SubListItem(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        final ForumCategory cat = new ForumCategory(cursor);

        final SubListItem item = (SubListItem) view;
        item.setData(cat);

        // A recycled row is unchecked unless the action-mode flag is set.
        if (!mActionMode) {
            item.setChecked(false);
        }
    }
}

/*
 * Shows one comment per cursor row. The adapter makes an empty CommentsListItem only when no row
 * view can be reused, and for each visible position it wraps the cursor's current row in an
 * ArticleComment for the view.
 */
package ua.cv.westward.dvoffline.articles.comments;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.types.ArticleComment;

/**
 * Builds CommentsListItem rows for a DBAdapter.CommentsCursorWrapper cursor.
 */
public class CommentsCursorAdapter extends CursorAdapter {

	public CommentsCursorAdapter(Context context, Cursor c) {
		// Flags 0: new data arrives only by changing the cursor.
		super(context, c, 0);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return new CommentsListItem(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The cast requires the cursor given to the adapter to be a
		// DBAdapter.CommentsCursorWrapper.
		final ArticleComment comment =
				new ArticleComment((DBAdapter.CommentsCursorWrapper) cursor);
		((CommentsListItem) view).setData(comment);
	}
}

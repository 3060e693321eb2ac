/*
 * Loads one article's comments as a database cursor: the Article is taken from the constructor's
 * Bundle under TAG_ARTICLE, and buildCursor asks the shared DBAdapter for that article's comments.
 */
package ua.cv.westward.dvoffline.articles.comments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.types.AbstractCursorLoader;
import ua.cv.westward.dvoffline.types.Article;

public class CommentsCursorLoader extends AbstractCursorLoader {
	
	public static final String TAG_ARTICLE = "Article";

	private final Article mArticle;

	public CommentsCursorLoader(Context context, Bundle args) {
		super(context);

		// The key must match the caller's Bundle; CommentsListActivity passes its intent extras
		// through unchanged.
		mArticle = args.getParcelable(TAG_ARTICLE);
	}

	@Override	
	protected Cursor buildCursor() {
		DBAdapter dba = DBAdapter.getInstance(getContext());

		return dba.getCommentsCursor(mArticle);
	}
}

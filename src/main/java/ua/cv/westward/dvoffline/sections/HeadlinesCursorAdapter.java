/*
 * Cursor adapter that shows each article row as a HeadlineView. newView configures a new view once
 * with the icon, view options and star listener, and bindView builds an Article from the current
 * row and binds it. The cursor must be an ArticleCursorWrapper for the cast in bindView to
 * succeed.
 */
package ua.cv.westward.dvoffline.sections;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import ua.cv.westward.dvoffline.db.ArticleCursorWrapper;
import ua.cv.westward.dvoffline.types.Article;
import ua.cv.westward.dvoffline.types.ArticlesViewOptions;

public class HeadlinesCursorAdapter extends CursorAdapter {

	private HeadlineView.HeadlineEventListener mHeadlineEventListener = null;
	
	private int mIconId;
	private ArticlesViewOptions mViewOptions;

	public HeadlinesCursorAdapter(Context context, Cursor c, int resid, ArticlesViewOptions options) {
		// Flags 0 disable the adapter's auto-requery and content observer.
		super(context, c, 0);
		mIconId = resid;
		mViewOptions = options;
	}
	
	/**
	 * Read only when newView creates a row, so views made before this call keep the earlier
	 * listener.
	 */
	public void setOnItemClickListener(HeadlineView.HeadlineEventListener listener) {
		mHeadlineEventListener = listener;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final HeadlineView hv = new HeadlineView(context);
		hv.setIcon(mIconId);
		hv.setViewOptions(mViewOptions);
		hv.setListener(mHeadlineEventListener);
		
		return hv;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final HeadlineView hv = (HeadlineView)view; 
		final Article article = new Article((ArticleCursorWrapper)cursor);
		hv.setArticle(article);
	}

}

/*
 * Loads one section's articles as a database cursor. The section comes from the args Bundle under
 * TAG_SECTION, so args must not be null; buildCursor asks the shared DBAdapter for that section's
 * articles.
 */
package ua.cv.westward.dvoffline.articles;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.types.AbstractCursorLoader;
import ua.cv.westward.dvoffline.types.Section;

public class ArticlesCursorLoader extends AbstractCursorLoader {
	public final static String TAG_SECTION = "SECTION";

	private Section mSection;
	
	public ArticlesCursorLoader(Context context, Bundle args) {
		super(context);
		
		mSection = args.getParcelable(TAG_SECTION);
	}

	@Override
	protected Cursor buildCursor() {
		DBAdapter dba = DBAdapter.getInstance(getContext());
		return dba.getArticlesCursor(mSection);
	}
}

/*
 * Loader that may change article options in the database before it returns the section's article
 * cursor. The constructor reads a one-character command, the section and an optional article from
 * the args bundle. buildCursor chooses the update from the command and then queries the section
 * again, so the cursor reflects the change.
 */
package ua.cv.westward.dvoffline.sections;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import ua.cv.westward.dvoffline.db.ArticleCursorWrapper;
import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.types.AbstractCursorLoader;
import ua.cv.westward.dvoffline.types.Article;
import ua.cv.westward.dvoffline.types.Section;

/**
 * Performs headlines list loading and processing.
 *
 */
public class HeadlinesCursorLoader extends AbstractCursorLoader {
	
	public static final String TAG_SECTION = "Section";
	public static final String TAG_COMMAND = "Cmd";
	public static final String TAG_ARTICLE = "Article";
	
	/**
	 * Single-character codes stored in the args bundle under TAG_COMMAND.
	 */
	public static final char CMD_GET = 'G';
	public static final char CMD_UNREAD_ALL = 'N';
	public static final char CMD_READ_ALL = 'R';
	public static final char CMD_UNSTAR_ALL = 'U';
	public static final char CMD_MODIFY_ARTICLE = 'M';
	
	private final Section mSection;
	private final char mCommand;
	private final Article mArticle;

	public HeadlinesCursorLoader(Context context, Bundle args) {
		super(context);
		
		// Bundle.getChar returns 0 when the key is missing, which reaches the default branch and
		// simply fetches.
		mCommand = args.getChar(TAG_COMMAND);
		mSection = args.getParcelable(TAG_SECTION);
		mArticle = args.getParcelable(TAG_ARTICLE);
	}

	@Override
	protected Cursor buildCursor() {
		ArticleCursorWrapper articlesCursor = null;
		
		final DBAdapter dba = DBAdapter.getInstance(getContext());
		// Option 1: article read, option 2: article starred
		switch (mCommand) {
		case CMD_MODIFY_ARTICLE:
			// With no article, nothing is updated and a null cursor is returned.
			if (mArticle != null) {
				dba.updateArticleOptions(mArticle);
				articlesCursor = dba.getArticlesCursor(mSection);
			}
			break;
		case CMD_READ_ALL:
			// Bulk update for the whole section, followed by a new query so the list shows the
			// changed flags.
			dba.updateAllArticles(mSection, Article.OPTION_READ, true);
			articlesCursor = dba.getArticlesCursor(mSection);
			break;
		case CMD_UNREAD_ALL:
			dba.updateAllArticles(mSection, Article.OPTION_READ, false);
			articlesCursor = dba.getArticlesCursor(mSection);
			break;
		case CMD_UNSTAR_ALL:
			dba.updateAllArticles(mSection, Article.OPTION_STARRED, false);
			articlesCursor = dba.getArticlesCursor(mSection);
			break;
		case CMD_GET:
		// Unknown commands fall through to a plain fetch.
		default:
			articlesCursor = dba.getArticlesCursor(mSection);
			break;
		}
		
		return articlesCursor;
	}

}

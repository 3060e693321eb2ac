/*
 * Holds one comment of an article, built either from XML attributes during parsing or from a
 * database cursor, and turned back into ContentValues for insert or update. The section and
 * article ids link the comment to its article. mId is the database record id and stays 0 for a
 * parsed comment.
 */
package ua.cv.westward.dvoffline.types;

import android.content.ContentValues;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.utils.Utils;

public class ArticleComment {

	private static final String ATTR_AUTHOR = "author";
	private static final String ATTR_EDITDATE = "editdate";
	private static final String ATTR_DATE = "date";
	private static final String ATTR_ID = "id";
	
	private final int mId;
	private final int mSectionId;
	private final int mArticleId;
	
	private int mSiteId;
	private String mAuthor;
	private int mEditDate;
	private String mDate;
	private String mText;
	
	public ArticleComment(int sectionId, int articleId, Attributes attr) throws SAXException {
		// A parsed comment has no database row yet, so its record id is 0.
		mId = 0;
		mSectionId = sectionId;
		mArticleId = articleId;
		// The comment text is not an attribute and stays null until setText is called.
		try {
			mSiteId = Integer.parseInt(attr.getValue(ATTR_ID));
			mAuthor = attr.getValue(ATTR_AUTHOR);
			mDate = attr.getValue(ATTR_DATE);
			String s = attr.getValue(ATTR_EDITDATE);
			// editdate is optional: when Utils.isEmpty reports it empty, mEditDate keeps 0; a
			// non-numeric value aborts the parse through SAXException.
			if (!Utils.isEmpty(s)) mEditDate = Integer.parseInt(s);
		} catch (NumberFormatException ex) {
			throw new SAXException(ex.getMessage());
		}
	}
	
	public ArticleComment(DBAdapter.CommentsCursorWrapper c) {
		mId = c.getInt(0);
		mSectionId = c.getInt(1);
		mArticleId = c.getInt(2);
		
		mSiteId = c.getInt(3);
		mAuthor = c.getString(4);
		mEditDate = c.getInt(5);
		mDate = c.getString(6);
		mText = c.getString(7);
	}
	
	/**
	 * The record id is not written, only the links to the article and the comment fields.
	 */
	public ContentValues getNewValues() {
		ContentValues cv = new ContentValues();
		cv.put("section_id", mSectionId);
		cv.put("article_id", mArticleId);
		
		cv.put("siteid", mSiteId);
		cv.put("author", mAuthor);
		cv.put("editdate", mEditDate);
		cv.put("date", mDate);
		cv.put("text", mText);
		
		return cv;
	}
	
	/**
	 * Only the edit date and text are written; ids, author and date keep their stored values.
	 */
	public ContentValues getUpdateValues() {
		ContentValues cv = new ContentValues();
		cv.put("editdate", mEditDate);
		cv.put("text", mText);
		return cv;
	}

	public int getRecordId() {
		return mId;
	}
	
	public int getSectionId() {
		return mSectionId;
	}
	
	public int getArticleId() {
		return mArticleId;
	}
	
	public int getSiteId() {
		return mSiteId;
	}
	
	public String getAuthor() {
		return mAuthor;
	}
	
	public long getEditDate() {
		return mEditDate;
	}
	
	public String getDate() {
		return mDate;
	}
	
	public String getText() {
		return mText;
	}
	
	public void setText(String text) {
		mText = text;
	}
}

/*
 * Single forum post whose id, author, date and online flag are parsed from XML element attributes;
 * the body is supplied later through setText.
 */
package ua.cv.westward.dvoffline.forum;

import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ForumPost {

	private static final String ATTR_ID = "id";
	private static final String ATTR_AUTHOR = "author";
	private static final String ATTR_DATE = "date";
	private static final String ATTR_ONLINE = "online";

	private int mPostId;
	private String mAuthor;
	private Date mPostDate;
	private boolean mOnline;
	private String mText;
	
	/**
	 * The id, date and online attributes must be present and numeric, or the number error is
	 * rethrown as SAXException. The date arrives in seconds and is converted to milliseconds, so 1
	 * becomes 1000. Online is true only for the value 1.
	 */
	public ForumPost(Attributes attr) throws SAXException {
		try {
			mPostId = Integer.parseInt(attr.getValue(ATTR_ID));
			mAuthor = attr.getValue(ATTR_AUTHOR);
			mPostDate = new Date(Long.parseLong(attr.getValue(ATTR_DATE)) * 1000);
			mOnline = Integer.parseInt(attr.getValue(ATTR_ONLINE)) == 1;
		} catch (NumberFormatException e) {
			throw new SAXException(e.getMessage());
		}
	}
	
	/**
	 * The text stays null until this is called.
	 */
	public void setText(String text) {
		mText = text;
	}
	
	public int getPostId() {
		return mPostId;
	}
	
	public String getAuthor() {
		return mAuthor;
	}
	
	public Date getPostDate() {
		return mPostDate;
	}
	
	public boolean isOnline() {
		return mOnline;
	}
	
	public String getText() {
		return mText;
	}
	
}

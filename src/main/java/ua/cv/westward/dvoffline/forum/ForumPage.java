/*
 * Forum pages, each pairing a string resource title with a format template for its topics request
 * URL. Every template takes a base string and a numeric min value, and Categories also takes an
 * id.
 */
package ua.cv.westward.dvoffline.forum;

import ua.cv.westward.dvoffline.R;

public enum ForumPage {

	Categories(R.string.forum_page_categories,
			"%s/smart/forumsapi.php?op=5&min=%d&id=%d"),
	Latest(R.string.forum_page_latest,
			"%s/smart/forumsapi.php?op=1&min=%d"),	
	Bookmarks(R.string.forum_page_bookmarks,
			"%s/smart/forumsapi.php?op=18&min=%d"),
	Replies(R.string.forum_page_replies,
			"%s/smart/forumsapi.php?op=3&min=%d"),
	Unread(R.string.forum_page_unread,
			"%s/smart/forumsapi.php?op=2&min=%d"),
	Noreply(R.string.forum_page_noreply,
			"%s/smart/forumsapi.php?op=22&min=%d");
	
	private final int mTitleId;
	/**
	 * A format string for String.format: Categories needs three arguments (string, number, number)
	 * and the others need two. A missing argument throws, and extra ones are ignored.
	 */
	private final String mTopicsUrl;

	private ForumPage(int titleId, String topicsUrl) {
		mTitleId = titleId;
		mTopicsUrl = topicsUrl;
	}
	
	public int getTitleID() {
		return mTitleId;
	}
	
	public String getTopicsUrl() {
		return mTopicsUrl;
	}
		
}

/*
 * Downloads articles for every enabled section or for one section: it fetches a section's short
 * feed, turns each begin element into a FeedData, and for each item newer than the age cutoff
 * either reloads comments of the stored article when the count changed or downloads, inserts and
 * loads comments for a new one. Start, finish and progress are sent as local broadcasts on
 * MSG_SECTION_UPDATE with the TAG_ extras. requestStop sets a volatile flag that the feed,
 * download and delete loops check between steps. Cleanup afterwards deletes expired articles,
 * optionally trims starred ones past a limit, and in the all-sections path removes cache folders
 * that match no article row.
 */
package ua.cv.westward.dvoffline.helper;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ua.cv.westward.dvoffline.Preferences;
import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.db.ArticleCursorWrapper;
import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.helper.net.HttpHelper;
import ua.cv.westward.dvoffline.types.Article;
import ua.cv.westward.dvoffline.types.ArticlesDownloaderOptions;
import ua.cv.westward.dvoffline.types.InvalidFeedException;
import ua.cv.westward.dvoffline.types.Section;
import ua.cv.westward.dvoffline.utils.FileUtils;

public class SectionDownloader {
	// Messages sending mechanism
	public static final String MSG_SECTION_UPDATE = "dvoffline.section.update";
	public static final String TAG_EVENT = "Event";
	public static final String TAG_SECTID = "SectID";
	public static final String TAG_TITLE = "Title";
	public static final String TAG_INDEX = "Index";
	public static final String TAG_COUNT = "Count";
	/**
	 * Values of the TAG_EVENT extra: START and FINISH carry TAG_SECTID, PROGRESS carries title,
	 * index and count.
	 */
	public static final char START = 'S';
	public static final char FINISH = 'F';
	public static final char PROGRESS = 'P';
	
	private final Context mContext;
	private final HttpHelper mHttpHelper;
	private final DBAdapter mDBAdapter;
	private final ArticlesDownloader mArticlesDownloader;
	private final CommentsDownloader mCommentsDownloader;
	private final LocalBroadcastManager mLocalBroadcastManager;
	private final ArticlesDownloaderOptions mOptions;
	/**
	 * Epoch-millisecond cutoff fixed at construction; feed items and stored articles older than it
	 * are skipped or deleted.
	 */
	private final long mMinTimestamp;
	/**
	 * Volatile so a stop set from another thread is seen by the loops running the download.
	 */
	private volatile boolean mStopFlag = false;

	public SectionDownloader(final Context context) throws IOException {
		mContext = context.getApplicationContext();
		mDBAdapter = DBAdapter.getInstance(context);
		mHttpHelper = HttpHelper.getInstance(context);
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
		Preferences prefs = Preferences.getInstance(context);
		mOptions = prefs.getDownloaderOptions();
		// Failing here lets every later file operation rely on a non-null base path.
		if (mOptions.basePath == null)
			throw new IOException("Can't create app directory on the sdcard");
		mArticlesDownloader = new ArticlesDownloader(context, mHttpHelper, mOptions);
		mCommentsDownloader = new CommentsDownloader(context);
		final long systime = System.currentTimeMillis();
		// Long factors avoid int overflow: 30 days is 2,592,000,000 ms, above Integer.MAX_VALUE of
		// 2,147,483,647.
		final long mintime = mOptions.maxArticlesDays * 24L*60L*60L*1000L;
		mMinTimestamp = systime - mintime;
	}
	
	/**
	 * Also broadcasts a cancel message as progress 1 of 1; an article already being fetched
	 * finishes before the flag is seen.
	 */
	public void requestStop() {
		mStopFlag = true;
		sendProgress(mContext.getString(R.string.msg_progress_cancel), 1, 1);
	}
	
	/**
	 * FINISH is sent from finally even when a section throws, but the exception then skips the
	 * remaining sections and cleanup. After a stop, cleanup still runs, though its deletions also
	 * stop at the flag.
	 */
	public int loadArticles() throws Exception {
		int count = 0;
		final ArrayList<Section> sections = mDBAdapter.getSectionsList(Section.FLAG_SECTION_ENABLED);
		for (final Section section : sections) {
			try {
				sendEvent(START, section.getId());
				count += download(section);
			} finally {
				sendEvent(FINISH, section.getId());
			}
			if (mStopFlag)
				break;
		}
		cleanup();
		return count;
	}

	/**
	 * Unlike the all-sections path, cleanup here is skipped after a stop and never touches
	 * orphaned cache folders.
	 */
	public int loadArticles(final Section section) throws Exception {
		int count = 0;
		try {
			sendEvent(START, section.getId());
			count += download(section);
			if (!mStopFlag) {
				sendProgress(mContext.getString(R.string.msg_progress_clean), 1, 1);
				cleanup(section);
			}
		} finally {
			sendEvent(FINISH, section.getId());
		}
		return count;
	}
	
	private int download(final Section section) throws Exception {
		int articlesCount = 0;
		final List<FeedData> feedList = getSectionFeed(section);
		
		int total = feedList.size();
		// The index i is sent as 0-based progress against the feed size.
		for (int i = 0; i < total && !mStopFlag; i++) {
			final FeedData fd = feedList.get(i);
			// get articles sites ids and post counts from database 
			if (fd.date >= mMinTimestamp) {
				// The lookup may also delete stale rows for this site id before returning.
				final Article existingArticle = getExistingArticle(section.getId(), fd);
				if (mStopFlag)
					return articlesCount;
				
				if (existingArticle != null) {
					// is there any new comments?
					if (existingArticle.getCommentsCount() != fd.commentsCount) {
						mCommentsDownloader.loadComments(section, existingArticle, false);
						existingArticle.updateCommentsInfo(fd.commentsCount);
						mDBAdapter.updateArticleComments(existingArticle);
						sendProgress("", i, total);
					}
				} else { // download new article
					sendProgress(fd.title, i, total);
					// A failure downloading or inserting propagates and ends this section's loop.
					final Article newArticle = mArticlesDownloader.process(section, fd.siteId);
					mDBAdapter.insertArticle(newArticle);
					// download comments, if any
					mCommentsDownloader.loadComments(section, newArticle, true);
					articlesCount++;
				}
			}
		}
		return articlesCount;
	}

	/**
	 * Rows with the same site id but a different date are deleted with their cache folder; the
	 * first row whose date matches is returned and rows after it are left unchecked.
	 */
	private Article getExistingArticle(final int sectionId, final FeedData fd) {
		final List<Article> existingArticles = mDBAdapter.getArticleRecords(sectionId, fd.siteId);
		if (existingArticles != null) {
			for (Article a : existingArticles) {
				if (a.getDate().getTime() == fd.date)
					// The article exists in the database
					return a;
				else
					deleteArticle(a);
			}
		}
		return null;
	}

	private List<FeedData> getSectionFeed(final Section section)
			throws IOException, InvalidFeedException {
		// Parses the response with Jsoup and takes every begin element; one malformed item throws
		// InvalidFeedException and discards the whole feed.
		final String feedUrl = section.getShortFeedUrl(25);
		final Document doc = Jsoup.parse(mHttpHelper.getString(feedUrl));
		final Elements items = doc.getElementsByTag("begin");
		final List<FeedData> list = new ArrayList<FeedData>();
		for (Element item : items) {
			if (mStopFlag) {
				break;
			}
			list.add(new FeedData(item));
		}
		return list;
	}
	
	public void cleanup() {
		ArticleCursorWrapper c = mDBAdapter.getAllArticlesCursor(0, mMinTimestamp);
		try {
			// Offset 0 deletes every row the cursor returns, i.e. articles past the age cutoff.
			deleteArticles(c, 0);
		} finally {
			c.close();
		}
		if (mOptions.deleteFavorites) {
			final ArrayList<Section> sections = mDBAdapter.getSectionsList(Section.FLAG_SELECT_ALL);
			for (final Section section : sections) {
				c = mDBAdapter.getArticlesCursor(section.getId(), Article.OPTION_STARRED, true);
				try {
					// Keeps the first maxFavoritesCount starred rows in cursor order and deletes
					// the rest; with a limit of 50 and 62 starred, rows 50 to 61 go.
					deleteArticles(c, mOptions.maxFavoritesCount);
				} finally {
					c.close();
				}
			}
		}
		cleanupOrphanedCache();
	}

	private void cleanup(final Section section) {
		ArticleCursorWrapper c = mDBAdapter.getAllArticlesCursor(section.getId(), mMinTimestamp);
		try {
			deleteArticles(c, 0);
		} finally {
			c.close();
		}
		if (mOptions.deleteFavorites) {
			c = mDBAdapter.getArticlesCursor(section.getId(), Article.OPTION_STARRED, true);
			try {
				deleteArticles(c, mOptions.maxFavoritesCount);
			} finally {
				c.close();
			}
		}
	}
	
	private void deleteArticles(final ArticleCursorWrapper c, final int offset) {
		// An offset at or beyond the row count deletes nothing.
		if (c.getCount() > offset && c.moveToPosition(offset)) {
			do {
				if (mStopFlag) {
					break;
				}
				deleteArticle(new Article(c));
			} while (c.moveToNext());
		}
	}

	private void deleteArticle(Article a) {
		// The cache folder is removed before the database row.
		FileUtils.deleteDirectory(mOptions.basePath, a.getCacheDirectory());
		mDBAdapter.deleteArticle(a);
	}

	/**
	 * Lists folder names under the base path, drops those matching an article row, and deletes
	 * what remains; if the directory cannot be listed nothing happens.
	 */
	private void cleanupOrphanedCache() {
		final ArrayList<String> cacheList = getCacheList();
		if (cacheList != null) {
			removeListedItems(cacheList);
			// what is left are folders for deleted articles
			final Iterator<String> itr = cacheList.iterator();
			while (itr.hasNext()) {
				FileUtils.deleteDirectory(mOptions.basePath, itr.next());
			}
		}
	}

	/**
	 * Returns list of all cache folders or null if the cache does not exist.
	 * @return list of subdirectories or null
	 */
	private ArrayList<String> getCacheList() {
		final File fc = new File(mOptions.basePath);
		final String[] folders = fc.list();
		return folders != null ? new ArrayList<String>(Arrays.asList(folders)) : null;
	}

	private void removeListedItems(ArrayList<String> list) {
		final Cursor c = mDBAdapter.getAllArticlesCursor();
		try {
			if (c.moveToFirst()) {
				do {
					// Matches the cursor's first column against folder names, removing one
					// occurrence per row.
					int i = list.indexOf(c.getString(0));
					if (i != -1) {
						list.remove(i);
					}
				} while (c.moveToNext());
			}
		} finally {
			c.close();
		}
	}
	
	private void sendEvent(char event, int sectionId) {
		final Intent i = new Intent(MSG_SECTION_UPDATE);
		i.putExtra(TAG_EVENT, event);
		i.putExtra(TAG_SECTID, sectionId);
		mLocalBroadcastManager.sendBroadcast(i);
	}

	private void sendProgress(String title, int index, int count) {
		final Intent i = new Intent(MSG_SECTION_UPDATE);
		i.putExtra(TAG_EVENT, PROGRESS);
		i.putExtra(TAG_TITLE, title);
		i.putExtra(TAG_INDEX, index);
		i.putExtra(TAG_COUNT, count);
		mLocalBroadcastManager.sendBroadcast(i);
	}

	/**
	 * One parsed feed item. Unknown child tags are ignored; a missing date stays 0 so the item
	 * falls before the cutoff, a missing comments tag means 0, and a missing or zero id throws.
	 */
	private class FeedData {
		private int siteId;
		private long date;
		private String title;
		private int commentsCount;
		public FeedData(Element feedItem) throws InvalidFeedException {
			final Iterator<Element> itr = feedItem.children().iterator();
			while (itr.hasNext()) {
				Element el = itr.next();
				String tag = el.tagName();
				if (tag.equals("id")) {
					try {
						siteId = Integer.parseInt(el.text());
					} catch (NumberFormatException e) {
						throw new InvalidFeedException("Server feed error: non-numeric article ID");
					}
				} else if (tag.equals("titles")) {
					title = el.text();
					
				} else if (tag.equals("date")) {
					try {
						// Feed dates are seconds; 1000 becomes 1,000,000 ms to compare with the
						// millisecond cutoff.
						date = Long.parseLong(el.text()) * 1000L;
					} catch (NumberFormatException e) {
						throw new InvalidFeedException("Server feed error: non-numeric date");
					}
				} else if (tag.equals("comments")) {
					try {
						commentsCount = Integer.parseInt(el.text());
					} catch (NumberFormatException e) {
						throw new InvalidFeedException("Server feed error: non-numeric comments");
					}
				}
			}
			if (siteId == 0)
				throw new InvalidFeedException("Server feed error: article ID is missing");
		}
	}
}

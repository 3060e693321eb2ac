/*
 * Holds one article: it is read from a feed (an Android Bundle or XML attributes), stored in the
 * local database, or passed between components as a Parcel. Each source has its own constructor.
 * The matching outputs are getNewValues for a database row, writeToParcel for a Parcel, and
 * getPath/getCacheDirectory for the cached story file. Section id and name can be filled in after
 * parsing through the setters, and the URL and path builders use whatever section values are set
 * when they are called. Read and starred state are bit flags packed into one options int.
 */
package ua.cv.westward.dvoffline.types;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ua.cv.westward.dvoffline.db.ArticleCursorWrapper;

public class Article implements Parcelable {

	/* Constants */
	
	public static final int OPTION_READ = 0x01;
	/**
	 * Option bits are independent, so both can be set at once: 0x03 means read and starred.
	 */
	public static final int OPTION_STARRED = 0x02;

	public static final int COMMENTS_UNSUBSCRIBE = 6;
	public static final int COMMENTS_SUBSCRIBE = 9;
	public static final int UPDATES_UNSUBSCRIBE = 20;
	public static final int UPDATES_SUBSCRIBE = 21;
	
	/**
	 * Keys shared by the Bundle and XML attribute sources; the XML constructor reads the title
	 * from "title" rather than FEED_TITLE.
	 */
	public static final String FEED_SITEID = "id";
	public static final String FEED_SECTID = "sid";
	public static final String FEED_SECTNAME = "sname";
	public static final String FEED_CATID = "cid";
	public static final String FEED_CATNAME = "catname";
	public static final String FEED_TITLE = "titles";
	public static final String FEED_DATE = "date";
	public static final String FEED_AUTHOR = "name";
	public static final String FEED_COMMENTS = "comments";
	public static final String FEED_LOGO = "logo";
	public static final String FEED_STORY = "story";
	public static final String FEED_FILE = "file";
	public static final String FEED_FILE_SIZE = "size";
	
	/* Data */
	
	private final int mSiteId;
	private int mSectionId;
	private String mSectionName;
	private final int mCategoryId;
	private final String mCategoryName;
	private final String mTitle;
	private final Date mSiteDate;
	private final String mAuthor;
	/**
	 * Bit set of OPTION_ flags; every newly parsed article starts at 0.
	 */
	private int mOptions;
	private int mCommentsCount;
	/**
	 * Wall-clock milliseconds when mCommentsCount was last set.
	 */
	private long mCommentsTs;
	private final String mFileName;
	private final String mFileSize;
	
	/**
	 * Story text lives only in memory: neither getNewValues nor the Parcel carries it.
	 */
	private String mStory;
	
	/* Constructors */

	public Article(Bundle values) throws InvalidFeedException {
		// Integer.parseInt and Long.parseLong also throw NumberFormatException on a null value, so
		// an absent numeric key ends up as InvalidFeedException.
		try {
			mSiteId = Integer.parseInt(values.getString(FEED_SITEID));
			// Unlike the other ids, the section id is read as a Bundle int, so a missing key gives
			// 0 rather than an exception.
			mSectionId = values.getInt(FEED_SECTID);
			mSectionName = values.getString(FEED_SECTNAME);
			mCategoryId = Integer.parseInt(values.getString(FEED_CATID));
			mCategoryName = values.getString(FEED_CATNAME);
			mTitle = values.getString(FEED_TITLE);
			// Feed dates are Unix seconds; multiplying by 1000 gives the milliseconds Date
			// expects, e.g. 1000000 becomes 1000000000.
			mSiteDate = new Date(Long.parseLong(values.getString(FEED_DATE)) * 1000);
			mAuthor = values.getString(FEED_AUTHOR);
			mOptions = 0;
			mCommentsCount = Integer.parseInt(values.getString(FEED_COMMENTS));
			// The comment count counts as fresh at parse time.
			mCommentsTs = System.currentTimeMillis();
			mFileName = values.getString(FEED_FILE);
			mFileSize = values.getString(FEED_FILE_SIZE);
		} catch (NumberFormatException ex) {
			throw new InvalidFeedException(ex.getMessage());
		}
	}
	
	public Article(Attributes attr) throws SAXException {
		try {
			mSiteId = Integer.parseInt(attr.getValue(FEED_SITEID));
			// The attribute source carries no section, so the article gets section -1 and an empty
			// name until setSectionId and setSectionName are called; paths and URLs built before
			// then contain these values.
			mSectionId = -1;
			mSectionName = "";
			mCategoryId = Integer.parseInt(attr.getValue(FEED_CATID));
			mCategoryName = attr.getValue(FEED_CATNAME);
			mTitle = attr.getValue("title");
			mSiteDate = new Date(Long.parseLong(attr.getValue(FEED_DATE)) * 1000);
			mAuthor = attr.getValue(FEED_AUTHOR);
			mOptions = 0;
			mCommentsCount = Integer.parseInt(attr.getValue(FEED_COMMENTS));
			mCommentsTs = System.currentTimeMillis();
			mFileName = attr.getValue(FEED_FILE);
			mFileSize = attr.getValue(FEED_FILE_SIZE);
		} catch (NumberFormatException ex) {
			// Wrapping the error in SAXException lets a bad number abort the XML parse like any
			// other parse error.
			throw new SAXException(ex.getMessage());
		}
	}
	
	public Article(ArticleCursorWrapper c) {
		// Columns are read by fixed position starting at 1, so reordering the query's columns
		// breaks this constructor; column 10 is not read.
		mSiteId = c.getInt(1);
		mSectionId = c.getInt(2);
		mSectionName = c.getString(3);
		mCategoryId = c.getInt(4);
		mCategoryName = c.getString(5);
		mTitle = c.getString(6);
		// The stored date is already in milliseconds, as getNewValues writes getTime(), so no
		// scaling is applied here.
		mSiteDate = new Date(c.getLong(7));
		mAuthor = c.getString(8);
		mOptions = c.getInt(9);
		mCommentsCount = c.getInt(11);
		mCommentsTs = c.getLong(12);
		mFileName = c.getString(13);
		mFileSize = c.getString(14);
	}
	
	/* Setters */
	
	public void setSectionId(int sectionId) {
		mSectionId = sectionId;
	}
	
	public void setSectionName(String name) {
		mSectionName = name;
	}
	
	/**
	 * Keeps the count and its timestamp in step; getUpdateComments writes both.
	 */
	public void updateCommentsInfo(int commentsCount) {
		mCommentsCount = commentsCount;
		mCommentsTs = System.currentTimeMillis();
	}
	
	public void setOption(int option, boolean value) {
		// Sets or clears only the given bits, e.g. mOptions 0x03 with setOption(OPTION_READ,
		// false) becomes 0x02.
		if (value) mOptions |= option;
		else mOptions &= ~option;
	}

	public void setStory(String story) {
		mStory = story;
	}
	
	public void toggleOption(int option) {
		// Flips the bit: with OPTION_STARRED clear, getOption gives false and setOption then sets
		// it.
		setOption(option, !getOption(option));
	}
	
	public void setOptions(int options) {
		mOptions = options;
	}
	
	/* Getters */
	
	public int getSiteId() {
		return mSiteId;
	}
	
	public int getSectionId() {
		return mSectionId;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public String getCategory() {
		return mCategoryName;
	}
	
	public String getAuthor() {
		return mAuthor;
	}
	
	public int getOptions() {
		return mOptions;
	}
	
	public Date getDate() {
		return mSiteDate;
	}
	
	public int getCommentsCount() {
		return mCommentsCount;
	}
	
	public long getCommentsTs() {
		return mCommentsTs;
	}
	
	public String getFileName() {
		return mFileName;
	}
	
	public String getFileSize() {
		return mFileSize;
	}
	
	public boolean getOption(int option) {
		// True if any bit of option is set; with mOptions 0x02, getOption(OPTION_READ) is false
		// and getOption(OPTION_STARRED) is true.
		return (mOptions & option) > 0;
	}
	
	/**
	 * With basePath "/sd", section 3 and site 42 this gives "/sd/3-42/story.htm". The part after
	 * basePath matches getCacheDirectory.
	 */
	public String getPath(String basePath) {
		StringBuilder builder = new StringBuilder(basePath);
		builder.append(File.separatorChar)
			   .append(mSectionId)
			   .append('-')
			   .append(mSiteId)
			   .append("/story.htm");
		return builder.toString();
	}

	public String getStory() {
		return mStory;
	}
	
	public String getCacheDirectory() {
		// Before setSectionId is called, an article built from attributes gives "-1-42" for site
		// 42.
		return mSectionId + "-" + mSiteId;
	}
	
	public String getUrl() {
		// The section name is part of the address, so an empty name yields a double slash before
		// the site id.
		return "https://dimonvideo.ru/" + mSectionName + "/" + mSiteId;
	}
	
	public String getSubscribesUrl() {
		// Puts the site id and section name into the query with a fixed op; getSubscribesApiUrl
		// differs only in taking op from its argument.
		return "http://api.dimonvideo.ru/smart/mfpod.php?op=24&id=" + 
			   mSiteId + "&razdel=" + mSectionName;
	}
	
	public String getSubscribesApiUrl(int action) {
		return "http://api.dimonvideo.ru/smart/mfpod.php?op=" + 
			   action + "&id=" + mSiteId + "&razdel=" + mSectionName;
	}
	
	public String getBBCodeUrl() {
		return "[URL=" + getUrl() + "]" + mTitle + "[/URL]";
	}

	public ContentValues getNewValues() {
		ContentValues values = new ContentValues();

		values.put("siteid", mSiteId);
		values.put("sectid", mSectionId);
		values.put("sectname", mSectionName);
		values.put("catid", mCategoryId);
		values.put("catname", mCategoryName);
		values.put("title", mTitle);
		values.put("date", mSiteDate.getTime());
		values.put("author", mAuthor);
		values.put("options", mOptions);
		// The load time is taken at call time and not kept in a field, so each call stamps a new
		// value.
		values.put("load_ts", System.currentTimeMillis());
		values.put("comments", mCommentsCount);
		values.put("comments_ts", mCommentsTs);
		values.put("file", mFileName);
		values.put("file_size", mFileSize);
		
		return values;
	}
	
	public ContentValues getUpdateOptions() {
		ContentValues cv = new ContentValues();
		// Writes only the options column, so read/starred changes are saved without touching other
		// columns.
		cv.put("options", getOptions());
		return cv;
	}
	
	public ContentValues getUpdateComments() {
		ContentValues cv = new ContentValues();
		// Pairs with updateCommentsInfo, which sets both values.
		cv.put("comments", mCommentsCount);
		cv.put("comments_ts", mCommentsTs);
		return cv;
	}
	
	/* Parcelable */
	
	public static final Parcelable.Creator<Article> CREATOR = new Parcelable.Creator<Article>() {
	    public Article createFromParcel(Parcel in) {
	        // Delegates to the private Parcel constructor, which must read fields in exactly the
	        // order writeToParcel writes them.
	        return new Article(in);
	    }

	    public Article[] newArray(int size) {
	        return new Article[size];
	    }
	};
	
	private Article(Parcel in) {
		mSiteId = in.readInt();
		mSectionId = in.readInt();
		mSectionName = in.readString();
		mCategoryId = in.readInt();
		mCategoryName = in.readString();
		mTitle = in.readString();
		mSiteDate = new Date(in.readLong());
		mAuthor = in.readString();
		mOptions = in.readInt();
		mCommentsCount = in.readInt();
		mCommentsTs = in.readLong();
		mFileName = in.readString();
		mFileSize = in.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Order here must stay in step with Article(Parcel); mStory is not written, so it is null
		// after unparceling.
		out.writeInt(mSiteId);
		out.writeInt(mSectionId);
		out.writeString(mSectionName);
		out.writeInt(mCategoryId);
		out.writeString(mCategoryName);
		out.writeString(mTitle);
		// Dates travel as millisecond longs and are rebuilt with new Date on read.
		out.writeLong(mSiteDate.getTime());
		out.writeString(mAuthor);
		out.writeInt(mOptions);
		out.writeInt(mCommentsCount);
		out.writeLong(mCommentsTs);
		out.writeString(mFileName);
		out.writeString(mFileSize);
	}
}

/*
 * Forum category record built from XML attributes from the forum API, from a database cursor row,
 * or as the fixed root entry. It is written back as ContentValues for insert or update, and into a
 * Parcel. Record id, options and last visit date come only from the database or the app; XML
 * parsing sets options to 0 and the last visit to the epoch. The update values leave those fields
 * out so that stored app settings survive a refresh. The Parcel constructor reads fields in
 * exactly the order writeToParcel writes them, so the two must change together.
 */
package ua.cv.westward.dvoffline.forum;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ForumCategory implements Parcelable {
	
	/**
	 * Bit flag stored in mOptions and tested with getOption and setOption.
	 */
	public static final int OPTION_HIDE = 1;

	/**
	 * Attribute names read from the category XML element.
	 */
	private static final String ATTR_ID = "id";
	private static final String ATTR_PARENT_ID = "parent_id";
	private static final String ATTR_TITLE = "title";
	private static final String ATTR_DESC = "fdescription";
	private static final String ATTR_TOPICS_COUNT = "topics";
	private static final String ATTR_POSTS_COUNT = "posts";
	private static final String ATTR_LAST_POST_DATE = "last_post";
	private static final String ATTR_LAST_POSTER_NAME = "last_poster_name";
	private static final String ATTR_LAST_TITLE = "last_title";
	private static final String ATTR_POSITION = "position";
	
	// Данные из БД
	private int mRecordId;
	/**
	 * Bit set of OPTION_ flags.
	 */
	private int mOptions;
	private Date mLastVisitDate;
	
	private int mForumId;
	private int mParentId;
	private String mTitle;
	private String mDescription;
	private int mTopicsCount;
	private int mPostsCount;
	private Date mLastPostDate;
	private String mLastPosterName;
	private String mLastTitle;
	private int mPosition;
	
	/**
	 * Every numeric attribute is required: a missing one makes parseInt or parseLong fail. Poster
	 * name and last title may be null. mRecordId stays 0 because the record is not yet in the
	 * database.
	 */
	public ForumCategory(Attributes attr) throws SAXException {
		try {
			mForumId = Integer.parseInt(attr.getValue(ATTR_ID));
			mParentId = Integer.parseInt(attr.getValue(ATTR_PARENT_ID));
			mTitle = attr.getValue(ATTR_TITLE);
			mDescription = attr.getValue(ATTR_DESC);
			// Возможно title и description могут не приходить в таблице.
			if (mTitle == null || mDescription == null) 
				throw new SAXException("Missed required title or description");
			mTopicsCount = Integer.parseInt(attr.getValue(ATTR_TOPICS_COUNT));
			mPostsCount = Integer.parseInt(attr.getValue(ATTR_POSTS_COUNT));
			// Дата хранится как UNIX-timestamp (в секундах), здесь пересчитывается в милисекунды
			mLastPostDate = new Date(Long.parseLong(attr.getValue(ATTR_LAST_POST_DATE)) * 1000);
			mLastPosterName = attr.getValue(ATTR_LAST_POSTER_NAME);
			mLastTitle = attr.getValue(ATTR_LAST_TITLE);
			mPosition = Integer.parseInt(attr.getValue(ATTR_POSITION));
			
			mOptions = 0;
			mLastVisitDate = new Date(0);
		} catch (NumberFormatException e) {
			// Number errors are rethrown as SAXException, so the parser's caller handles one
			// exception type.
			throw new SAXException(e.getMessage());
		}
	}
	
	/**
	 * Reads columns by fixed index: 0 is the record id, 1 to 10 are the forum fields, 11 is the
	 * options, 12 (marker) is skipped and 13 is the last visit. Dates are stored in milliseconds,
	 * so unlike the XML path they are not multiplied. The cursor must be positioned on a row.
	 */
	public ForumCategory(Cursor c) {
		mRecordId = c.getInt(0);
		
		mForumId = c.getInt(1);
		mParentId = c.getInt(2);
		mTitle = c.getString(3);
		mDescription = c.getString(4);
		mTopicsCount = c.getInt(5);
		mPostsCount = c.getInt(6);
		mLastPostDate = new Date(c.getLong(7));
		mLastPosterName = c.getString(8);
		mLastTitle = c.getString(9);
		mPosition = c.getInt(10);
		
		mOptions = c.getInt(11);
		// marker = 12
		mLastVisitDate = new Date(c.getLong(13));
	}
	
	/**
	 * Root entry: the description, counts and last post date are left unset; writeToParcel writes
	 * a null date as 0.
	 */
	public ForumCategory() {
		// Заполняем корневую категорию (список форумов)
		mForumId = -1;
		mParentId = -1;
		mTitle = "Форум";
		
		mOptions = 0;
		mLastVisitDate = new Date(0);
	}
	
	public int getRecordId() {
		return mRecordId;
	}
	
	public int getForumId() {
		return mForumId;
	}
	
	public int getParentId() {
		return mParentId;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	public int getTopicsCount() {
		return mTopicsCount;
	}
	
	public int getPostsCount() {
		return mPostsCount;
	}
	
	public Date getLastPostDate() {
		return mLastPostDate;
	}
	
	public String getLastPosterName() {
		return mLastPosterName;
	}
	
	public String getLastTitle() {
		return mLastTitle;
	}
	
	public Date getLastVisitDate() {
		return mLastVisitDate;
	}
	
	/**
	 * Используется при вставке категории в БД.
	 * ID устанавливается ID с форума, а не идентификатор в базе данных.
	 */
	public ContentValues getInsertValues() {
		// Adds siteid on top of the update values, so an insert stores the forum id and an update
		// leaves it alone.
		ContentValues cv = getUpdateValues();
		cv.put("siteid", mForumId);
		
		return cv;
	}
	
	/**
	 * Используется при вставке и обновлении категории в БД.
	 */
	public ContentValues getUpdateValues() {
		ContentValues cv = new ContentValues();
		
		// ID с форума сюда не включаем
		
		cv.put("parent", mParentId);
		cv.put("title", mTitle);
		cv.put("descr", mDescription);
		
		cv.put("topics", mTopicsCount);
		cv.put("posts", mPostsCount);
		cv.put("last_date", mLastPostDate.getTime());
		cv.put("last_poster", mLastPosterName);
		cv.put("last_title", mLastTitle);
		
		cv.put("position", mPosition);
		
		// options и last_visit ведет только приложение, обновление их не трогает
		
		// Признак для обраружения записей, не обновленных при последней загрузке
		cv.put("marker", 1);
		
		return cv;
	}
	
	public int getOptions() {
		return mOptions;
	}
	
	public boolean getOption(int key) {
		// True when any bit of key is set: with mOptions 3 and key 1 the result is true.
		return (mOptions & key) > 0;
	}
	
	/**
	 * Sets or clears the key bits without touching other flags: with mOptions 1, setOption(1,
	 * false) gives 1 & ~1 = 0.
	 */
	public void setOption(int key, boolean value) {
		if (value) {
			mOptions |= key;
		} else {
			mOptions &= ~key;
		}
	}
	
	public void setLastVisitDate() {
		// Sets the current time in memory only; it is stored only when the caller writes it.
		mLastVisitDate = new Date();
	}
	
	// Parcelable
	
    private ForumCategory(Parcel in) {
    	// The read order must match writeToParcel field for field.
    	mRecordId = in.readInt();
    	
    	mForumId = in.readInt();
    	mParentId = in.readInt();
    	mTitle = in.readString();
    	mDescription = in.readString();
    	
    	mTopicsCount = in.readInt();
    	mPostsCount = in.readInt();
    	mLastPostDate = new Date(in.readLong());
    	mLastPosterName = in.readString();
    	mLastTitle = in.readString();
    	
    	mPosition = in.readInt();
    	
    	mOptions = in.readInt();
    	mLastVisitDate = new Date(in.readLong());
    }

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel out, int flags) {
    	out.writeInt(mRecordId);
    	
    	out.writeInt(mForumId);
    	out.writeInt(mParentId);
    	out.writeString(mTitle);
    	out.writeString(mDescription);
    	
    	out.writeInt(mTopicsCount);
    	out.writeInt(mPostsCount);
    	// A null date is written as 0 and comes back as an epoch Date rather than null.
    	out.writeLong((mLastPostDate != null) ? mLastPostDate.getTime() : 0);
    	out.writeString(mLastPosterName);
    	out.writeString(mLastTitle);
    	
    	out.writeInt(mPosition);
    	
    	out.writeInt(mOptions);
    	out.writeLong((mLastVisitDate != null) ? mLastVisitDate.getTime() : 0);
	}
	
	public static final Parcelable.Creator<ForumCategory> CREATOR = 
			new Parcelable.Creator<ForumCategory>() {
		        @Override
		        public ForumCategory createFromParcel(Parcel in) {
		            return new ForumCategory(in);
		        }

		        @Override
		        public ForumCategory[] newArray(int size) {
		            return new ForumCategory[size];
		        }
		    };
	
}

/*
 * Holds one private mail message, built either from a parsed XML feed entry or from a database
 * cursor row, and passed between components as a Parcelable. Flag bits above the base class's bits
 * record feed attributes. getNewValues adds this class's columns to the base values for storage.
 */
package ua.cv.westward.dvoffline.messages;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.types.InvalidFeedException;
import ua.cv.westward.dvoffline.types.XmlFeedValues;

public class MailMessage extends SiteMessage implements Parcelable {
	/**
	 * These bit positions are chosen so they do not share bits with one another when combined in
	 * the options mask.
	 */
	public static final int OPTION_PM_ANSWERED = 1 << 20; // user has written answer message
	public static final int OPTION_PM_ATTACH = 1 << 19; // there is an attachment file in message
	public static final int OPTION_PM_SYSTEM = 1 << 18; // it's a system message
	public static final int OPTION_PM_HIGH_PRIORITY = 1 << 17; // message has high priority
	public static final int OPTION_PM_LOW_PRIORITY = 1 << 16; // message has low priority
	public static final int OPTION_PM_FORUM = 1 << 24; // comment of the user for the forum
	public static final int OPTION_PM_FILE_COMMENT = 1 << 25; // comment of the user for the file
	public static final int OPTION_PM_DELETED = 1 << 28; // message deleted

	// XML API feed tags
	private static final String XML_ATTR_SITEID		= "id";
	private static final String XML_ATTR_DATE		= "date";
	private static final String XML_ATTR_TITLE		= "title";
	private static final String XML_ATTR_AUTHOR		= "userfrom";
	private static final String XML_ATTR_SYSTEM		= "system";
	private static final String XML_ATTR_PRIORITY	= "prioritet";
	private static final String XML_ATTR_ANSWERED	= "otv";
	private static final String XML_ATTR_ATTACH		= "attfile";
	private static final String XML_ATTR_UNREAD		= "unread";
	private static final String XML_ATTR_TOPIC 		= "topic";
	private static final String XML_ATTR_FILE_ID 	= "file_id";

	private final int mSiteId;
	private final String mAuthor;
	private int mExtraId;

	public static final Parcelable.Creator<MailMessage> CREATOR = new Parcelable.Creator<MailMessage>() {
		public MailMessage createFromParcel(Parcel in) {
			return new MailMessage(in);
		}

		public MailMessage[] newArray(int size) {
			return new MailMessage[size];
		}
	};

	/**
	 * Feed dates are in seconds and are scaled to milliseconds; for example 1000 becomes 1000000.
	 */
	public MailMessage(MessagesFeed feed, XmlFeedValues values) throws InvalidFeedException {
		mType = feed.getType();
		mSiteId = values.getInt(XML_ATTR_SITEID);
		mDate = new Date(values.getLong(XML_ATTR_DATE) * 1000);
		mText = values.getString(XML_ATTR_TITLE);
		mAuthor = values.getString(XML_ATTR_AUTHOR);

		int system = values.getInt(XML_ATTR_SYSTEM);
		if (system == 1)
			setOption(OPTION_PM_SYSTEM, true);

		int priority = values.getInt(XML_ATTR_PRIORITY);
		// Priority 1 sets the low flag and 3 the high flag; any other value sets neither.
		if (priority == 1)
			setOption(OPTION_PM_LOW_PRIORITY, true);
		else if (priority == 3)
			setOption(OPTION_PM_HIGH_PRIORITY, true);

		int answered = values.getInt(XML_ATTR_ANSWERED);
		if (answered == 1)
			setOption(OPTION_PM_ANSWERED, true);

		boolean attach = values.getBoolean(XML_ATTR_ATTACH);
		if (attach)
			setOption(OPTION_PM_ATTACH, true);

		boolean unread = values.getBoolean(XML_ATTR_UNREAD);
		if (unread)
			setOption(OPTION_UNREAD_MESSAGE, true);

		// extra: forum topic or commented file
		
		mExtraId = values.getInt(XML_ATTR_TOPIC, 0);
		if (mExtraId > 0) {
			setOption(OPTION_PM_FORUM, true);
		} else {
			mExtraId = values.getInt(XML_ATTR_FILE_ID, 0);
			if (mExtraId > 0)
				setOption(OPTION_PM_FILE_COMMENT, true);
		}
	}

	/**
	 * The column indexes 1, 3 and 8 depend on the column order of the cursor's query, so they must
	 * change with it.
	 */
	public MailMessage(DBAdapter.MessageCursorWrapper c) {
		super(c);

		mSiteId = c.getInt(1);
		mAuthor = c.getString(3);
		mExtraId = c.getInt(8);
	}

	public int getSiteId() {
		return mSiteId;
	}

	public String getAuthor() {
		return mAuthor;
	}

	public int getExtraId() {
		return mExtraId;
	}

	/**
	 * Appends the site id to a fixed address to give the web view of this message.
	 */
	public String getBrowserUrl() {
		return "https://dimonvideo.ru/pm/6/" + mSiteId;
	}

	@Override
	public ContentValues getNewValues() {
		ContentValues cv = super.getNewValues();
		cv.put("siteid", mSiteId);
		cv.put("author", mAuthor);
		cv.put("extra_id", mExtraId);
		
		return cv;
	}

	// ===========================================================================
	// Parcelable implementation

	public MailMessage(Parcel in) {
		// Fields must be read in the same order writeToParcel writes them, after the base class's
		// fields.
		super(in);

		mSiteId = in.readInt();
		mAuthor = in.readString();
		mExtraId = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);

		out.writeInt(mSiteId);
		out.writeString(mAuthor);
		out.writeInt(mExtraId);
	}
}

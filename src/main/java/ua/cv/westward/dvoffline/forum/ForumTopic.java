/*
 * Holds the data of one forum topic, built either from the SAX attributes of a topic element or
 * from a Parcel. Numeric attributes are parsed, second timestamps become Dates, and the closed,
 * poll and attachment states are packed as bits into one options mask that getOption and setOption
 * read and change. The record id and last visit date come only from setDatabaseData or
 * updateLastVisitDate. A last visit date must be set by one of them before writeToParcel or
 * getValues, since both read its time. writeToParcel and the private Parcel constructor must read
 * and write the fields in exactly the same order.
 */
package ua.cv.westward.dvoffline.forum;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Stores description of one forum's topic. Implemented as parcelable to can be
 * send through intent. Objects of this class are created during sax parsing
 * work.
 */
public class ForumTopic implements Parcelable {

    // /////////////////////////////////////////////////////////////////////////
    // Topic's option flags
    // /////////////////////////////////////////////////////////////////////////

    public static final int OPTION_HIDE = 1;
    /**
     * Each flag is a separate bit of mOptions, so they combine: a closed topic with an attachment
     * holds 2 | 8 = 10.
     */
    public static final int OPTION_CLOSED = 2;
    public static final int OPTION_POLL = 4;
    public static final int OPTION_ATTACH = 8;

    // /////////////////////////////////////////////////////////////////////////
    // XML names of the attributes.
    // /////////////////////////////////////////////////////////////////////////

    private static final String ATTR_TID = "tid";
    private static final String ATTR_FORUM_ID = "forum_id";
    private static final String ATTR_TITLE = "title";
    private static final String ATTR_DESCRIPTION = "description";
    private static final String ATTR_START_DATE = "start_date";
    private static final String ATTR_LAST_POST = "last_post";
    private static final String ATTR_ICON_ID = "icon_id";
    private static final String ATTR_STARTER_NAME = "starter_name";
    private static final String ATTR_LAST_POSTER_NAME = "last_poster_name";
    private static final String ATTR_POSTS = "posts";
    private static final String ATTR_VIEWS = "views";
    private static final String ATTR_PINNED = "pinned";
    private static final String ATTR_POLL_STATE = "poll_state";
    private static final String ATTR_OGRAN = "ogran";
    private static final String ATTR_STATE = "state";
    private static final String ATTR_ATT = "att";

    // /////////////////////////////////////////////////////////////////////////
    // Topic fields.
    // /////////////////////////////////////////////////////////////////////////

    private int mRecordId;
    /**
     * Taken from the tid attribute. It is written as topic_id by getValues and used as Forum.Id
     * when the topic is reloaded.
     */
    private int mThemeId;

    /** Parent forum's identifier. */
    private int mForumId;
    private String mTitle;
    private String mDescription;
    /**
     * Both dates come from second-based attributes and are stored as millisecond Dates.
     */
    private Date mStartDate;
    private Date mLastPostDate;
    /** Identifier of the topic's icon. */
    private int mIconId;

    private String mStarterName;
    private String mLastPosterName;

    private int mPostsCount;
    /**
     * Kept as the raw attribute string and never parsed, so it may be null.
     */
    private String mViewsCount;

    // Some additional opened information about type of theme.
    private boolean mPinned;
    /**
     * Parsed from the ogran attribute.
     */
    private int mRegLimit;
    /**
     * Bitmask of the OPTION_ flags; only setOption changes it after construction.
     */
    private int mOptions;
    /**
     * Null until setDatabaseData or updateLastVisitDate is called.
     */
    private Date mLastVisitDate;

    /**
     * Construct ForumTopic from attributes of one topic xml tag.
     *
     * @param attr
     *            sax attributes object.
     * @throws SAXException
     *             if conversion or getting some argument fails.
     */
    public ForumTopic(Attributes attr) throws SAXException {
        try {
            // A missing numeric attribute reaches parseInt as null and throws
            // NumberFormatException, which the catch below turns into a SAXException.
            mThemeId = Integer.parseInt(attr.getValue(ATTR_TID));
            mForumId = Integer.parseInt(attr.getValue(ATTR_FORUM_ID));

            mTitle = attr.getValue(ATTR_TITLE);
            mDescription = attr.getValue(ATTR_DESCRIPTION);
            // Only title and description are required here; the two name strings and the views
            // string may stay null.
            if (mTitle == null || mDescription == null) {
                // If some of subject or description is missed then interrupts
                // parsing
                // process.
                throw new SAXException("Missed title or description attribute");
            }
            // parseLong yields a long, so the multiply is done in long: for example, 1500 seconds
            // becomes 1,500,000 ms.
            mStartDate = new Date(1000 * Long.parseLong(attr
                    .getValue(ATTR_START_DATE)));
            mLastPostDate = new Date(1000 * Long.parseLong(attr
                    .getValue(ATTR_LAST_POST)));
            mIconId = Integer.parseInt(attr.getValue(ATTR_ICON_ID));

            mStarterName = attr.getValue(ATTR_STARTER_NAME);
            mLastPosterName = attr.getValue(ATTR_LAST_POSTER_NAME);
            mPostsCount = Integer.parseInt(attr.getValue(ATTR_POSTS));
            mViewsCount = attr.getValue(ATTR_VIEWS);
            // Any positive value counts as pinned.
            mPinned = (Integer.parseInt(attr.getValue(ATTR_PINNED)) > 0);
            mRegLimit = Integer.parseInt(attr.getValue(ATTR_OGRAN));

            // The state attribute is required, but only the value closed sets a flag; any other
            // value leaves OPTION_CLOSED clear. OPTION_HIDE is not set anywhere in this
            // constructor.
            String state = attr.getValue(ATTR_STATE);
            if (state == null) {
                throw new SAXException("Missed state attribute");
            }
            if (state.equals("closed")) {
                setOption(OPTION_CLOSED, true);
            }
            setOption(OPTION_POLL, Integer.parseInt(attr
                            .getValue(ATTR_POLL_STATE)) > 0);
            setOption(OPTION_ATTACH, Integer.parseInt(attr.getValue(ATTR_ATT)) > 0);
        } catch (NumberFormatException e) {
            // Only the message of the number error is kept in the SAXException.
            throw new SAXException(e.getMessage());
        }
    }

    public int getRecordId() {
        // Stays 0 until setDatabaseData supplies the storage id.
        return mRecordId;
    }

    public int getThemeId() {
        return mThemeId;
    }

    public int getForumId() {
        return mForumId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public Date getStartPostDate() {
        return mStartDate;
    }

    public Date getLastPostDate() {
        return mLastPostDate;
    }

    public Date getLastVisitDate() {
        return mLastVisitDate;
    }

    public int getIconId() {
        return mIconId;
    }

    public String getStartPosterName() {
        return mStarterName;
    }

    public String getLastPosterName() {
        return mLastPosterName;
    }

    public int getPostsCount() {
        return mPostsCount;
    }

    public String getPostsString() {
        return String.valueOf(mPostsCount);
    }

    public String getViewsString() {
        return mViewsCount;
    }

    public boolean isPinned() {
        return mPinned;
    }

    public int getRegLimit() {
        return mRegLimit;
    }

    public ContentValues getValues() {
        ContentValues cv = new ContentValues();
        cv.put("topic_id", mThemeId);
        // Only the theme id and the last visit time in milliseconds are stored.
        cv.put("last_visit", mLastVisitDate.getTime());
        return cv;
    }

    public int getOptions() {
        return mOptions;
    }

    public boolean getOption(int option) {
        // Tests a mask against mOptions. For example, with mOptions 10, OPTION_CLOSED gives 10 & 2
        // = 2, so the result is true.
        return (mOptions & option) > 0;
    }

    /**
     * Sets or clears only the given bits. For example, with mOptions 10, passing OPTION_ATTACH and
     * false gives 10 & ~8 = 2.
     */
    public void setOption(int option, boolean value) {
        if (value) {
            mOptions |= option;
        } else {
            mOptions &= ~option;
        }
    }

    /**
     * Sets storage identifier of this topic and last visit data. This method
     * must be called if topic is restored from storage.
     *
     * @param recordId
     *            record identifier in storage table.
     * @param lastVisit
     *            timestamp of last visit.
     */
    public void setDatabaseData(int recordId, long lastVisit) {
        mRecordId = recordId;
        // lastVisit is taken as epoch milliseconds, unlike the second-based XML dates.
        mLastVisitDate = new Date(lastVisit);
    }

    public void updateLastVisitDate() {
        // Stamps the current time as the last visit.
        mLastVisitDate = new Date();
    }

    // /////////////////////////////////////////////////////////////////////////
    // These methods are needed to implement
    // Parcelable interface
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match the private constructor field for field, or values are read
        // into the wrong fields.
        out.writeInt(mRecordId);
        out.writeInt(mThemeId);
        out.writeInt(mForumId);
        out.writeString(mTitle);
        out.writeString(mDescription);
        out.writeLong(mStartDate.getTime());
        out.writeLong(mLastPostDate.getTime());
        out.writeInt(mIconId);
        out.writeString(mStarterName);
        out.writeString(mLastPosterName);
        out.writeInt(mPostsCount);
        out.writeString(mViewsCount);
        // The boolean is written as 1 or 0, and read back as true for any positive value.
        out.writeInt(mPinned ? 1 : 0);
        out.writeInt(mRegLimit);
        out.writeInt(mOptions);
        out.writeLong(mLastVisitDate.getTime());
    }

    /**
     * Parcelable requires this CREATOR field; it rebuilds topics through the private constructor,
     * including the one the activity reads from its intent extra.
     */
    public static final Parcelable.Creator<ForumTopic> CREATOR =
            new Parcelable.Creator<ForumTopic>() {

        @Override
        public ForumTopic createFromParcel(Parcel in) {
            return new ForumTopic(in);
        }

        @Override
        public ForumTopic[] newArray(int size) {
            return new ForumTopic[size];
        }
    };

    private ForumTopic(Parcel in) {
        // Reads back in exactly the order used by writeToParcel.
        mRecordId = in.readInt();
        mThemeId = in.readInt();
        mForumId = in.readInt();
        mTitle = in.readString();
        mDescription = in.readString();
        mStartDate = new Date(in.readLong());
        mLastPostDate = new Date(in.readLong());
        mIconId = in.readInt();
        mStarterName = in.readString();
        mLastPosterName = in.readString();
        mPostsCount = in.readInt();
        mViewsCount = in.readString();
        mPinned = (in.readInt() > 0);
        mRegLimit = in.readInt();
        mOptions = in.readInt();
        mLastVisitDate = new Date(in.readLong());
    }
}

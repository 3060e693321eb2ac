/*
 * Holds one content section's id, title, icon, name, an optional exclude string and an options bit
 * set. It is built from a database cursor row, from parsed feed values or from a Parcel. The URL
 * methods join the section name, and for the short feed also the exclude string, with fixed query
 * parameters. Options are switched with setOption and read with getOption or getFilterOptions, and
 * getValues writes the fields back as database columns.
 */
package ua.cv.westward.dvoffline.types;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

import ua.cv.westward.dvoffline.db.DBAdapter;

public class Section implements Parcelable
{
	/**
	 * Bits 16 to 23 form the filtering group picked out by MASK_FILTERING; the order flag sits at
	 * bit 24, outside both that mask and the stored low 16 bits.
	 */
	public static final int
		FLAG_SELECT_ALL = 0,
		FLAG_SECTION_ENABLED = 1,

		FLAG_ORDER_NEW_FIRST = 1<<24,
		FLAG_SHOW_STARRED_ONLY = 1<<16,
		FLAG_SHOW_UNREAD_ONLY = 1<<17;

	private static final int
		MASK_FILTERING = 0xff0000;
	
	public static final String 
		TAG_SECTION = "section",
		TAG_TITLE = "title",
		TAG_ICON = "icon",
		TAG_SECTID = "sectid";

	private final static String
		URL_PREFIX = "http://api.dimonvideo.ru/smart/files.php?razdel=";

	
	public final static Parcelable.Creator<Section> CREATOR = new Parcelable.Creator<Section>()
	{
		@Override
		public Section createFromParcel(Parcel in) { return new Section(in); }

		@Override
		public Section[] newArray(int size) { return new Section[size]; }
	};

	private final int
		mSectionId;

	private final String
		mTitle,
		mIcon,
		mSectionName;

	private String
		mExclude;

	private int
		mOptions;

	/**
	 * Columns are read by position, so the query behind the cursor must return id, title, exclude,
	 * icon, options and name in that order.
	 */
	public Section(DBAdapter.SectionCursorWrapper cursor)
	{
		mSectionId = cursor.getInt(0);
		mTitle = cursor.getString(1);
		mExclude = cursor.getString(2);
		mIcon = cursor.getString(3);
		mOptions = cursor.getInt(4);
		mSectionName = cursor.getString(5);
	}

	/**
	 * Integer.valueOf throws NumberFormatException when sectid is missing or not a number; exclude
	 * stays null, so the short feed URL gets no h parameter.
	 */
	public Section(HashMap<String, String> values)
	{
		mSectionId = Integer.valueOf(values.get(TAG_SECTID));
		mOptions = FLAG_SECTION_ENABLED;

		mTitle = values.get(TAG_TITLE);
		mIcon = values.get(TAG_ICON);
		mSectionName = values.get(TAG_SECTION);
	}

	public void setOption(int flag, boolean value)
	{
		// For example, mOptions 0x10001 with flag 0x20000 set becomes 0x30001, and clearing 1 from
		// it leaves 0x30000.
		if (value)
			mOptions |= flag;
		else
			mOptions &= ~flag;
	}

	public int getId()
	{
		return mSectionId;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getIcon()
	{
		return mIcon;
	}

	public String getExclude()
	{
		return mExclude;
	}
	
	public String getName()
	{
		return mSectionName;
	}
	
	public String getShortFeedUrl(int deep)
	{
		StringBuilder sb = new StringBuilder(URL_PREFIX);
		sb.append(mSectionName);
		sb.append("&f=1&op=25&d=72&dd=25");
		
		if (mExclude != null)
		{
			sb.append("&h=");
			sb.append(mExclude);
		}

		return sb.toString();
	}

	public String getCategoriesUrl()
	{
		return URL_PREFIX + mSectionName + "&f=1&op=26";
	}
	
	public String getSearchUrl(final String query)
	{
		return "http://api.dimonvideo.ru/smart/" + "sapi.php?razdel=" + mSectionName
			+ "&op=12&full=" + 1 + "&story=" + query;
	}
	
	public String getArticleFeedUrl(int siteid)
	{
		return URL_PREFIX + mSectionName + "&f=1&op=27&d=" + siteid;
	}
	
	/**
	 * True when any bit of flag is set, so FLAG_SELECT_ALL (0) always gives false, and a two-bit
	 * flag 0x30000 matches mOptions 0x10001.
	 */
	public boolean getOption(int flag)
	{
		return (mOptions & flag) > 0;
	}

	/**
	 * With starred-only, unread-only and enabled set, 0x30001 yields 0x30000.
	 */
	public int getFilterOptions()
	{
		return mOptions & MASK_FILTERING;
	}

	public ContentValues getValues()
	{
		ContentValues cv = new ContentValues();
		cv.put(TAG_SECTID, mSectionId);
		cv.put(TAG_TITLE, mTitle);
		cv.put("exclude", mExclude);
		cv.put(TAG_ICON, mIcon);
		// only the low 16 bits of the options are stored
		cv.put("options", mOptions & 0xffff);
		cv.put(TAG_SECTION, mSectionName);

		return cv;
	}

	/**
	 * Reads in the same order writeToParcel writes, so a change to one must be mirrored in the
	 * other.
	 */
	private Section(Parcel in)
	{
		mSectionId = in.readInt();
		mTitle = in.readString();
		mExclude = in.readString();
		mIcon = in.readString();
		mOptions = in.readInt();
		mSectionName = in.readString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeInt(mSectionId);
		out.writeString(mTitle);
		out.writeString(mExclude);
		out.writeString(mIcon);
		out.writeInt(mOptions);
		out.writeString(mSectionName);
	}
}

/*
 * Holds one category of a section, with its title, a selected flag and a number; it is built
 * directly, from a database cursor, or from a Parcel. Two categories are equal when their section
 * and category ids match, whatever their title or selection, so collections can find them by that
 * id pair. getNewValues writes a full row, while getUpdateValues writes only the selected flag.
 */
package ua.cv.westward.dvoffline.types;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import ua.cv.westward.dvoffline.db.DBAdapter;

public class Category implements Parcelable {

	private int mSectid;
	private int mCatid;
	private String mTitle;
	private boolean mSelected;
	private int mNumber;
	
	public Category(int sectid, int catid, String title) {
		mSectid = sectid;
		mCatid = catid;
		mTitle = title;
		// mNumber is not set here and starts at 0.
		mSelected = false;
	}

	public Category(DBAdapter.CategoryCursorWrapper c) {
		mSectid = c.getInt(0);
		mCatid = c.getInt(1);
		mTitle = c.getString(2);
		// Any positive stored value counts as selected.
		mSelected = c.getInt(3) > 0;
		mNumber = c.getInt(4);
	}
	
	@Override
	public boolean equals(Object o) {
		if (this != o) {
			if (!(o instanceof Category)) return false;
			Category c = (Category) o;
			// Title, selection and number are ignored, so a renamed category still equals its old
			// copy.
			return (mSectid == c.getSection()) && (mCatid == c.getCategory());
		}
		return true;
	}
	
	/**
	 * Section 3 with category 5 gives 3*31+5 = 98.
	 */
	@Override
	public int hashCode() {
		// Built from the same fields as equals.
		return mSectid * 31 + mCatid;
	}
	
	public int getSection() {
		return mSectid;
	}
	
	public int getCategory() {
		return mCatid;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public boolean isSelected() {
		return mSelected;
	}
	
	public int getNumber() {
		return mNumber;
	}
	
	public void setNumber(int val) {
		mNumber = val;
	}
	
	public ContentValues getNewValues() {
		ContentValues cv = new ContentValues();
		cv.put("sectid", mSectid);
		cv.put("cid", mCatid);
		cv.put("title", mTitle);
		cv.put("options", mSelected);
		cv.put("number", mNumber);
		return cv;
	}

	public ContentValues getUpdateValues() {
		ContentValues cv = new ContentValues();
		cv.put("options", mSelected);
		return cv;
	}
	
	public void setSelected(boolean selected) {
		mSelected = selected;
	}
	
	/* Parcelable */
	
	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

	private Category(Parcel in) {
		mSectid = in.readInt();
		mCatid = in.readInt();
		mTitle = in.readString();
		// Read as an int because writeToParcel stores the flag as 1 or 0.
		mSelected = in.readInt() > 0;
		mNumber = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mSectid);
		out.writeInt(mCatid);
		out.writeString(mTitle);
		out.writeInt(mSelected ? 1 : 0);
		out.writeInt(mNumber);
	}
}

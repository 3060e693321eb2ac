/*
 * Gathers the settings for showing mail bodies in a browser view, namely the cache folder and the
 * browser preferences, and carries them as a Parcelable. Building it fails with IOException when
 * the cache folder cannot be obtained.
 */
package ua.cv.westward.dvoffline.messages;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;

import ua.cv.westward.dvoffline.utils.FileUtils;

public class MessagesViewOptions implements Parcelable {
	private static final String KEY_BROWSER_BGCOLOR = "BROWSER_BGCOLOR";
	private static final String KEY_BROWSER_LAYER = "BROWSER_LAYER";
	private static final String KEY_BROWSER_DELAYED = "BROWSER_DELAYED";

	private final String mBasePath;
	private final int mBrowserBgColor;
	private final boolean mSoftwareLayer;
	private final boolean mBrowserDelayedSetup;

	public MessagesViewOptions(Context context, SharedPreferences prefs) throws IOException {
		mBasePath = FileUtils.getCacheDir(context, "mail", true);
		if (mBasePath == null)
			throw new IOException("Cannot access sdcard");

		// Color.parseColor throws IllegalArgumentException on a stored value it cannot read; the
		// default is black.
		mBrowserBgColor = Color.parseColor(prefs.getString(KEY_BROWSER_BGCOLOR, "#000000"));
		mSoftwareLayer = prefs.getBoolean(KEY_BROWSER_LAYER, false);
		mBrowserDelayedSetup = prefs.getBoolean(KEY_BROWSER_DELAYED, false);
	}

	/**
	 * Each message gets its own folder named by type and site id, so base "/c", type 3 and id 42
	 * give "/c/3-42/story.htm".
	 */
	public String getHtmlFilename(MailMessage msg) {
		StringBuilder sb = new StringBuilder(mBasePath);
		sb.append(File.separatorChar);
		sb.append(msg.getType());
		sb.append('-');
		sb.append(msg.getSiteId());
		sb.append("/story.htm");

		return sb.toString();
	}

	public int getBackgroundColor() {
		return mBrowserBgColor;
	}

	public boolean hasSoftwareLayer() {
		return mSoftwareLayer;
	}

	public boolean getBrowserDelayedSetup() {
		return mBrowserDelayedSetup;
	}

	// =======================================================================
	// Parcelable implementation

	public static final Parcelable.Creator<MessagesViewOptions> CREATOR = new Parcelable.Creator<MessagesViewOptions>() {
		public MessagesViewOptions createFromParcel(Parcel in) {
			return new MessagesViewOptions(in);
		}

		public MessagesViewOptions[] newArray(int size) {
			return new MessagesViewOptions[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Fields are read in the order writeToParcel writes them; booleans travel as 1 or 0.
	 */
	private MessagesViewOptions(Parcel in) {
		mBasePath = in.readString();
		mBrowserBgColor = in.readInt();
		mSoftwareLayer = in.readInt() > 0;
		mBrowserDelayedSetup = in.readInt() > 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mBasePath);
		out.writeInt(mBrowserBgColor);
		out.writeInt(mSoftwareLayer ? 1 : 0);
		out.writeInt(mBrowserDelayedSetup ? 1: 0);
	}
}

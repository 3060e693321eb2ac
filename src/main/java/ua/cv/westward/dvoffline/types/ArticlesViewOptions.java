/*
 * Collects display settings: title colors from resources, a cache base path, and flags plus a
 * background color from SharedPreferences. The constructor sets the colors and path once, then
 * calls reload. reload can be called again to pick up changed preferences without touching the
 * colors or path. Boolean settings are packed into viewFlags and tested with get.
 */
package ua.cv.westward.dvoffline.types;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.utils.FileUtils;

public class ArticlesViewOptions {

	/* Constants */
	
	public static final int BROWSER_ENABLE_TOOLBAR = 0x01;
	/**
	 * Each flag occupies its own bit, so they combine freely in viewFlags.
	 */
	public static final int BROWSER_SOFTWARE_LAYER = 0x02;
	public static final int VIEW_SMART_DATE = 0x0100;
	public static final int ORDER_NEW_FIRST = 0x010000;
	
	/* Data */
	
	public int viewFlags;
	public int unreadTitleColor;
	public int readTitleColor;
	public int browserBgColor;
	public String basePath;
	
	/* Options */
	
	private static final String KEY_BROWSER_ENABLE_NAVBAR = "ENABLE_NAVBAR";
	private static final String KEY_BROWSER_LAYER = "BROWSER_LAYER";
	private static final String KEY_SMART_DATE = "SMART_DATE";
	private static final String KEY_ARTICLES_ORDER = "ARTICLES_ORDER";
	private static final String KEY_BROWSER_BGCOLOR = "BROWSER_BGCOLOR";
	
	/* Methods */
	
	public ArticlesViewOptions(Context ctx, SharedPreferences prefs) {
		Resources res = ctx.getResources();
		unreadTitleColor = res.getColor(R.color.unread_title_color);
		readTitleColor = res.getColor(android.R.color.secondary_text_dark);
		basePath = FileUtils.getCacheDir(ctx, "cache", false);
		reload(prefs);
	}
	
	public void reload(SharedPreferences prefs) {
		reloadViewFlags(prefs);
		reloadOptions(prefs);
	}
	
	private void reloadViewFlags(SharedPreferences prefs) {
		// Starting from zero means a preference turned off clears its flag on reload.
		viewFlags = 0;
		if (prefs.getBoolean(KEY_BROWSER_ENABLE_NAVBAR, true))
			viewFlags |= BROWSER_ENABLE_TOOLBAR;
		if (prefs.getBoolean(KEY_BROWSER_LAYER, false))
			viewFlags |= BROWSER_SOFTWARE_LAYER;
		if (prefs.getBoolean(KEY_SMART_DATE, true))
			viewFlags |= VIEW_SMART_DATE;
		// Order is new-first only when the stored string equals "NEW", which is also the default;
		// any other value leaves the flag clear.
		if (prefs.getString(KEY_ARTICLES_ORDER, "NEW").equals("NEW"))
			viewFlags |= ORDER_NEW_FIRST;
	}

	private void reloadOptions(SharedPreferences prefs) {
		browserBgColor = Color.parseColor(prefs.getString(KEY_BROWSER_BGCOLOR, "#000000"));
	}
	
	public boolean get(int option) {
		// For example, viewFlags 0x010101 gives true for VIEW_SMART_DATE and false for
		// BROWSER_SOFTWARE_LAYER.
		return (viewFlags & option) > 0;
	}
}

/*
 * Reads download settings from SharedPreferences once, at construction, into public fields.
 * Numeric settings are stored as strings and parsed, falling back to 7 days and 50 favorites when
 * parsing fails. The two network checks reflect the connection at construction time.
 */
package ua.cv.westward.dvoffline.types;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import ua.cv.westward.dvoffline.utils.FileUtils;

public class ArticlesDownloaderOptions {

	private static final String KEY_ARTICLES_DAYS = "ARTICLES_DAYS";
	private static final String KEY_FAVORITES_COUNT = "FAVORITES_COUNT";
	private static final String KEY_FAVORITES_DELETE = "FAVORITES_DELETE";
	private static final String KEY_LOAD_SCREENSHOTS = "LOAD_SCREENSHOTS";
	private static final String KEY_LOAD_IMAGES = "LOAD_IMAGES";
	private static final String KEY_BROWSER_BGCOLOR = "BROWSER_BGCOLOR";
	
	public int maxArticlesDays;
	public int maxFavoritesCount;
	public boolean deleteFavorites;
	public boolean isLoadScreenshots;
	public boolean isLoadImages;
	public int browserBgColor;
	public String basePath;
	
	public ArticlesDownloaderOptions(Context ctx, SharedPreferences prefs) {
		basePath = FileUtils.getCacheDir(ctx, "cache", true);
		try {
			// Any failure, including a non-numeric string, falls back to the same 7 used as the
			// preference default.
			maxArticlesDays = Integer.parseInt(prefs.getString(KEY_ARTICLES_DAYS, "7"));
		} catch (Exception e) {
			maxArticlesDays = 7;
		}
		try {
			maxFavoritesCount = Integer.parseInt(prefs.getString(KEY_FAVORITES_COUNT, "50"));
		} catch (Exception e) {
			maxFavoritesCount = 50;
		}
		deleteFavorites = prefs.getBoolean(KEY_FAVORITES_DELETE, true);
		// NetworkOption.check reads the active connection now, so a new instance is needed to see
		// a network change.
		isLoadScreenshots = NetworkOption.check(ctx, prefs.getString(KEY_LOAD_SCREENSHOTS, "WiFi"));
		isLoadImages = NetworkOption.check(ctx, prefs.getString(KEY_LOAD_IMAGES, "WiFi"));
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse, and
		// nothing here catches it.
		browserBgColor = Color.parseColor(prefs.getString(KEY_BROWSER_BGCOLOR, "#000000"));
	}
}

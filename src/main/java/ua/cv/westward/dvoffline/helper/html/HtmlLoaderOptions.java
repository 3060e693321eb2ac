package ua.cv.westward.dvoffline.helper.html;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;

import java.io.IOException;

import ua.cv.westward.dvoffline.Preferences;
import ua.cv.westward.dvoffline.utils.AssetsUtils;

/**
 * Contains options to pass to HtmlLoader.
 */
public abstract class HtmlLoaderOptions {

    private static final String KEY_BROWSER_BGCOLOR = "BROWSER_BGCOLOR";

    private String mJavaScriptHeader;
    private String mStyleHeader;
    private int bgColor;

    /**
     * Constructor. Loads SharedPreferences and Assets at once. So preferably
     * should be done in the background thread. Required also as a source for
     * assets and preferences
     *
     * @param context
     */
    public HtmlLoaderOptions(Context context) {
        // getPreferences must run first because it sets bgColor, which decides below whether the
        // black style asset is read. It is overridable and runs before subclass fields are
        // initialised.
        getPreferences(context, Preferences.getInstance(context).getSharedPreferences());
        try {
            mJavaScriptHeader = AssetsUtils.getString(context,
                    "html_header.txt");
        } catch (IOException e) {
            // A missing or unreadable asset leaves an empty header instead of failing
            // construction.
            Log.e(getClass().getSimpleName(), e.getMessage());
            mJavaScriptHeader = "";
        }
        if (bgColor == Color.BLACK) {
            try {
                mStyleHeader = AssetsUtils.getString(context, "style_black.txt");
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), e.getMessage());
                mStyleHeader = "";
            }
        } else {
            mStyleHeader = "";
        }
    }

    protected void getPreferences(Context context, SharedPreferences prefs) {
        // The default "#000000" parses to Color.BLACK, so with no stored setting the black style
        // header is loaded and applied. A malformed stored value makes Color.parseColor throw
        // IllegalArgumentException out of the constructor.
        bgColor = Color.parseColor(prefs.getString(KEY_BROWSER_BGCOLOR, "#000000"));
    }

    /**
     * @return Value of {@link HtmlLoaderOptions#KEY_BROWSER_BGCOLOR} from Settings.
     */
    public int getBackgroundColor() {
        return bgColor;
    }

    /**
     * @return JS header pulled from "html_header.txt" asset file.
     */
    public String getJSHeader() {
        return mJavaScriptHeader;
    }

    /**
     * @return CSS style header pulled from "style_black.txt" asset file.
     */
    public String getStyleHeader() {
        return mStyleHeader;
    }

    /**
     * @return Whether images should be loaded.
     */
    public abstract boolean isLoadImages();

    /**
     * @return Whether screenshots should be loaded.
     */
    public abstract boolean isLoadScreenshots();

}

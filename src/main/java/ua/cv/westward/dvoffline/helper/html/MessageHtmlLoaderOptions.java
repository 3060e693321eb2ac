package ua.cv.westward.dvoffline.helper.html;

import android.content.Context;
import android.content.SharedPreferences;

import ua.cv.westward.dvoffline.types.NetworkOption;

/**
 * "Basket" containing options to pass to HtmlLoader.
 */
public class MessageHtmlLoaderOptions extends HtmlLoaderOptions {

    private static final String KEY_PM_LOAD_IMAGES = "PM_LOAD_IMAGES";

    /**
     * This is assigned during the superclass constructor through getPreferences. An initializer
     * here would overwrite it afterwards.
     */
    private boolean loadImages;

    /**
     * Constructor initializes options with data from SharedPreferences.
     *
     * @param context
     *            Required as a source for assets and preferences
     */
    public MessageHtmlLoaderOptions(Context context) {
        super(context);
    }

    @Override
    protected void getPreferences(Context context, SharedPreferences prefs) {
        super.getPreferences(context, prefs);

        loadImages = NetworkOption.check(context,
                prefs.getString(KEY_PM_LOAD_IMAGES, "WiFi"));
    }

    /**
     * @return Value of {@link MessageHtmlLoaderOptions#KEY_PM_LOAD_IMAGES} from Settings.
     */
    @Override
    public boolean isLoadImages() {
        return loadImages;
    }

    @Override
    public boolean isLoadScreenshots() {
        // Messages never get a screenshot, so HtmlLoader skips that step whatever url is passed.
        return false;
    }

}

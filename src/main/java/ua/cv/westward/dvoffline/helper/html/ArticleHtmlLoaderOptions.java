package ua.cv.westward.dvoffline.helper.html;

import android.content.Context;
import android.content.SharedPreferences;

import ua.cv.westward.dvoffline.types.NetworkOption;

/**
 * "Basket" containing options to pass to HtmlLoader.
 */
public class ArticleHtmlLoaderOptions extends HtmlLoaderOptions {

    private static final String KEY_LOAD_IMAGES = "LOAD_IMAGES";
    private static final String KEY_LOAD_SCREENSHOTS = "LOAD_SCREENSHOTS";

    /**
     * These fields must stay without initializers. They are set by getPreferences while the
     * superclass constructor runs, and an initializer would run afterwards and overwrite the
     * stored setting.
     */
    private boolean loadScreenshots;
    private boolean loadImages;

    /**
     * Constructor initializes options with data from SharedPreferences.
     *
     * @param context
     *            Required as a source for assets and preferences
     */
    public ArticleHtmlLoaderOptions(Context context) {
        super(context);
    }

    @Override
    protected void getPreferences(Context context, SharedPreferences prefs) {
        super.getPreferences(context, prefs);

        // Both settings default to "WiFi" when no value is stored. NetworkOption.check turns the
        // stored string into a yes/no for the current context.
        loadScreenshots = NetworkOption.check(context,
                prefs.getString(KEY_LOAD_SCREENSHOTS, "WiFi"));

        loadImages = NetworkOption.check(context,
                prefs.getString(KEY_LOAD_IMAGES, "WiFi"));
    }

    /**
     * @return Value of {@link ArticleHtmlLoaderOptions#KEY_LOAD_IMAGES} from Settings.
     */
    @Override
    public boolean isLoadImages() {
        return loadImages;
    }

    /**
     * @return Value of {@link ArticleHtmlLoaderOptions#KEY_LOAD_SCREENSHOTS}
     *         from Settings.
     */
    @Override
    public boolean isLoadScreenshots() {
        return loadScreenshots;
    }

}

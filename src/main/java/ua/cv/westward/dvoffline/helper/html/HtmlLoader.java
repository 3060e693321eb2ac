/*
 * Turns an HTML string into a standalone page on local storage. Jsoup parses the text and the
 * option snippets are appended to its head. Image tags are then either downloaded into the target
 * folder and pointed at the local copies, or removed. An optional screenshot link is prepended,
 * and the page is written as story.htm in that folder. The options object picks each branch, and
 * the HttpHelper singleton, fetched on the first image pass, does all downloads.
 */
package ua.cv.westward.dvoffline.helper.html;

import android.content.Context;
import android.graphics.Color;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

import ua.cv.westward.dvoffline.helper.net.HttpHelper;
import ua.cv.westward.dvoffline.utils.FileUtils;
import ua.cv.westward.dvoffline.utils.Utils;

/**
 * Goes through HTML, gets image tags and stores the images offline on
 * storage, modifying HTML on the go
 */
public class HtmlLoader {

    /**
     * Application context, so a long-lived loader does not keep an activity alive.
     */
    private final Context mContext;
    private final HtmlLoaderOptions mOptions;

    /* Created when first needed */
    private HttpHelper mHttpHelper = null;
    /**
     * File names downloaded during the current localize call; a listed name is not fetched again,
     * and the list is emptied when the call ends.
     */
    private List<String> mLoadedImages = null;

    public HtmlLoader(Context context, HtmlLoaderOptions options) {
        mContext = context.getApplicationContext();
        mOptions = options;
    }

    /**
     * Same as the three-argument form with no URL, so no screenshot is added.
     */
    public void localize(String html, String path) throws IOException {
        localize(html, null, path);
    }

    /**
     * Localize the HTML to folder provided in path
     *
     * @param html String with html to be localized
     * @param url URL to get screenshot image
     * @param path location folder
     * @throws IOException
     */
    public void localize(String html, String url, String path) throws IOException {
        // Creates only the last folder of the path and ignores the result, so a missing folder
        // shows up as an IOException when story.htm is written.
        new File(path).mkdir();
        // Strip [hide] and [/hide] markup tags
        html = html.replaceAll("\\[hide\\]|\\[/hide\\]", "");
        Document doc = Jsoup.parse(html);
        doc.head().append(mOptions.getJSHeader());
        // The dark style is appended only for a black background; for any other color the options
        // hold an empty style string anyway.
        if (mOptions.getBackgroundColor() == Color.BLACK) {
            doc.head().append(mOptions.getStyleHeader());
        }
        if (mOptions.isLoadImages()) {
            loadImages(doc, path);
        } else {
            cutImages(doc, path);
        }
        // Runs after the image pass, which is what sets mHttpHelper for loadScreenshot.
        if (mOptions.isLoadScreenshots() && url != null) {
            loadScreenshot(doc, url, path);
        }
        try {
            FileUtils.writeToFile(path + "/story.htm", doc.html());
        } finally {
            // Cleared in finally so names from a failed write do not carry over into the next call
            // on this loader.
            if (mLoadedImages != null) {
                mLoadedImages.clear();
            }
        }
    }

    /**
     * Saves the screenshot next to the story and prepends a left-aligned, 100-pixel-wide thumbnail
     * linking to the full file; if the download throws, nothing is prepended.
     */
    private void loadScreenshot(Document doc, String url, String path) {
        if (!Utils.isEmpty(url)) {
            try {
                String localName = getUrlImageName(url);
                mHttpHelper.getFile(url, new File(path, localName));
                Attributes imgAttrs = new Attributes();
                imgAttrs.put("src", localName);
                imgAttrs.put("width", "100");
                imgAttrs.put("align", "left");
                Element img = new Element(Tag.valueOf("img"), "", imgAttrs);
                Attributes anchorAttrs= new Attributes();
                anchorAttrs.put("href", localName);
                Element anchor = new Element(Tag.valueOf("a"), "", anchorAttrs);
                anchor.appendChild(img);
                doc.body().prepend(anchor.outerHtml());
            } catch (IOException e) {
                return;
            }
        }
    }

    private void loadImages(Document doc, String path) {
        if (mHttpHelper == null) {
            mHttpHelper = HttpHelper.getInstance(mContext);
        }
        Elements imgs = doc.select("img");
        if (imgs.size() > 0) {
            for (Element el : imgs) {
                String url = el.attr("src");
                if (!Utils.isEmpty(url)) {
                    loadImage(el, url, path);
                }
            }
        }
    }

    /**
     * Every img with a non-empty src is removed, except those whose src contains spoiler-plus.gif,
     * which are downloaded as usual; img tags with an empty src stay untouched.
     */
    private void cutImages(Document doc, String path) {
        if (mHttpHelper == null) {
            mHttpHelper = HttpHelper.getInstance(mContext);
        }
        Elements imgs = doc.select("img");
        if (imgs.size() > 0) {
            for (Element el : imgs) {
                String url = el.attr("src");
                if (!Utils.isEmpty(url)) {
                    if (url.contains("spoiler-plus.gif")) {
                        loadImage(el, url, path);
                    } else {
                        el.remove();
                    }
                }
            }
        }
    }

    /**
     * Downloads once per file name and then points src at the bare local name, so a later img with
     * the same name reuses that file; on IOException the element keeps its remote src and the name
     * is not recorded.
     */
    private void loadImage(Element el, String url, String path) {
        try {
            String localName = getUrlImageName(url);
            if (!isImageLoaded(localName)) {
                mHttpHelper.getFile(url, new File(path, localName));
                if (mLoadedImages == null) {
                    mLoadedImages = new ArrayList<String>();
                }
                mLoadedImages.add(localName);
            }
            el.attr("src", localName);
        } catch (IOException e) {
            // do nothing
        }
    }

    /**
     * Keeps the text after the last slash, e.g. img/smiles/ok.gif gives ok.gif; a string with no
     * slash comes back whole.
     */
    private static String getUrlImageName(String url) {
        int slash = url.lastIndexOf('/');
        return slash >= 0 ? url.substring(slash + 1) : url;
    }

    /**
     * Linear scan of the names recorded by loadImage; false while nothing has been downloaded yet.
     */
    private boolean isImageLoaded(String imgName) {
        boolean loaded = false;
        if (mLoadedImages != null) {
            for (String name : mLoadedImages) {
                if (name.equals(imgName)) {
                    loaded = true;
                    break;
                }
            }
        }
        return loaded;
    }

}

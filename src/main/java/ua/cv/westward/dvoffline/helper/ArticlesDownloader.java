/*
 * Downloads one article from a section's feed and stores it offline as a folder holding story.htm
 * and its images. process reads the feed's begin element into a Bundle, builds the Article from
 * it, prepares its cache folder and then calls processHtml. processHtml adds the script header,
 * adds the style header on a black background, downloads or strips images, may prepend a
 * screenshot, and writes the file. mArticlePath and mLoadedImages are reset by each process call
 * and shared by the image methods, so one instance handles one article at a time.
 */
package ua.cv.westward.dvoffline.helper;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

import ua.cv.westward.dvoffline.helper.net.HttpHelper;
import ua.cv.westward.dvoffline.types.Article;
import ua.cv.westward.dvoffline.types.ArticlesDownloaderOptions;
import ua.cv.westward.dvoffline.types.InvalidFeedException;
import ua.cv.westward.dvoffline.types.Section;
import ua.cv.westward.dvoffline.utils.AssetsUtils;
import ua.cv.westward.dvoffline.utils.FileUtils;
import ua.cv.westward.dvoffline.utils.Utils;

public class ArticlesDownloader {

    /**
     * Holds the file names already downloaded for the current article; it is cleared in process,
     * so repeats are skipped only within one article.
     */
    private final ArrayList<String> mLoadedImages = new ArrayList<String>();
    private final HttpHelper mHttpHelper;
    private final String mJavaScriptHeader;
    private final String mStyleHeader;
    private final ArticlesDownloaderOptions mOptions;
    private String mArticlePath;

    public ArticlesDownloader(Context context, HttpHelper helper, ArticlesDownloaderOptions options)
            throws IOException {
        mOptions = options;
        mHttpHelper = helper;
        mJavaScriptHeader = AssetsUtils.getString(context, "html_header.txt");
        mStyleHeader = AssetsUtils.getString(context, "style_black.txt");
    }

    public Article process(Section section, int siteid) throws IOException, InvalidFeedException {
        String feed = mHttpHelper.getString(section.getArticleFeedUrl(siteid));
        Document doc = Jsoup.parse(feed);
        Element root = doc.getElementsByTag("begin").first();

        if (root == null) {
            throw new InvalidFeedException("Articles feed error: missing <begin> tag");
        }

        // Values
        Bundle values = new Bundle();

        // Every child tag becomes a string entry keyed by its tag name and holding its inner HTML;
        // processHtml relies on the story and logo entries set here.
        for (Element el : root.children()) {
            values.putString(el.tagName(), el.html());
        }

        values.putInt("sid", section.getId());
        values.putString("sname", section.getName());

        // Article
        Article article = new Article(values);
        mArticlePath = FileUtils.makePath(mOptions.basePath, article.getCacheDirectory());
        // The path and the image list must be reset before processHtml runs, since every download
        // writes into mArticlePath and checks mLoadedImages.
        mLoadedImages.clear();

        File dir = new File(mArticlePath);
        dir.mkdirs();

        processHtml(values);

        return article;
    }

    private void processHtml(Bundle values) throws IOException {
        // Removes the literal [hide] and [/hide] markers and keeps the text between them.
        Document doc = Jsoup.parse(values.getString("story").
                replaceAll("\\[hide\\]|\\[/hide\\]", "")
        );

        doc.head().append(mJavaScriptHeader);

        if (mOptions.browserBgColor == Color.BLACK) {
            doc.head().append(mStyleHeader);
        }

        if (mOptions.isLoadImages) {
            loadImages(doc);
        } else {
            cutImages(doc);
        }

        if (mOptions.isLoadScreenshots) {
            loadScreenshot(doc, values.getString("logo"));
        }

        FileUtils.writeToFile(mArticlePath + "/story.htm", doc.html());
    }

    private void loadImages(Document doc) {
        Elements imgs = doc.select("img");
        if (imgs.size() > 0) {
            String imgurl;
            for (Element el : imgs) {
                imgurl = el.attr("src");
                if (!Utils.isEmpty(imgurl)) {
                    loadImage(el, imgurl);
                }
            }
        }
    }

    private void cutImages(Document doc) {
        Elements imgs = doc.select("img");
        if (imgs.size() > 0) {
            String imgurl;
            for (Element el : imgs) {
                imgurl = el.attr("src");
                if (!Utils.isEmpty(imgurl)) {
                    // Images whose src contains this name are still stored locally, while every
                    // other image tag is dropped from the document.
                    if (imgurl.contains("spoiler-plus.gif")) {
                        loadImage(el, imgurl);
                    } else {
                        el.remove();
                    }
                }
            }
        }
    }

    private void loadScreenshot(Document doc, String imgurl) {
        if (Utils.isEmpty(imgurl)) {
            return;
        }

        try {
            String imgname = getUrlImageName(imgurl);
            mHttpHelper.getFile(imgurl, new File(mArticlePath, imgname));

            Attributes imgAttrs = new Attributes();
            imgAttrs.put("src", imgname);
            imgAttrs.put("width", "100");
            imgAttrs.put("align", "left");
            Element img = new Element(Tag.valueOf("img"), "", imgAttrs);

            Attributes linkAttrs = new Attributes();
            linkAttrs.put("href", imgname);
            Element link = new Element(Tag.valueOf("a"), "", linkAttrs);
            link.appendChild(img);

            // Inserts the linked thumbnail as the body's first content; if the download fails, the
            // catch skips this step, so no link points to a missing file.
            doc.body().prepend(link.outerHtml());
        } catch (IOException ignore) {
            // Ignore;
        }
    }

    private void loadImage(Element el, String imgurl) {
        try {
            String imgname = getUrlImageName(imgurl);

            // Files are keyed by name only, so a repeated image is fetched once and every tag that
            // uses it points at the same local file.
            if (!isImageLoaded(imgname)) {
                mHttpHelper.getFile(imgurl, new File(mArticlePath, imgname));
                mLoadedImages.add(imgname);
            }

            // The src becomes the bare file name, which resolves next to story.htm in the same
            // folder; if the download throws, this line is skipped and the remote URL stays.
            el.attr("src", imgname);
        } catch (IOException ignore) {
            // Ignore
        }
    }

    private static String getUrlImageName(String url) {
        final int index = url.lastIndexOf('/');
        // Takes the text after the last slash: a/b/c.jpg gives c.jpg, and a string with no slash
        // is returned whole.
        return index >= 0 ? url.substring(index + 1) : url;
    }

    private boolean isImageLoaded(String imgName) {
        for (String name : mLoadedImages) {
            if (name.equals(imgName)) return true;
        }
        return false;
    }

}

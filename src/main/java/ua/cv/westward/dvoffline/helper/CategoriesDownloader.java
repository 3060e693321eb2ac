/*
 * Brings each section's stored category list in line with the server's categories feed. For every
 * section it fetches and parses the feed, numbers the entries by feed order and matches them
 * against the database rows using Category equality. It then deletes rows absent from the feed and
 * inserts feed entries absent from the database. The categories timestamp is saved only after
 * every section completes, so any failure leaves it unchanged while earlier sections stay updated.
 */
package ua.cv.westward.dvoffline.helper;

import android.content.Context;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ua.cv.westward.dvoffline.Preferences;
import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.helper.net.HttpHelper;
import ua.cv.westward.dvoffline.types.Category;
import ua.cv.westward.dvoffline.types.InvalidFeedException;
import ua.cv.westward.dvoffline.types.Section;

public class CategoriesDownloader {

    private final HttpHelper mHttpHelper;
    private DBAdapter mDBAdapter;
    private Preferences mPrefs;

    public CategoriesDownloader(Context context) {
        mHttpHelper = HttpHelper.getInstance(context);
        mDBAdapter = DBAdapter.getInstance(context);
        mPrefs = Preferences.getInstance(context);
    }

    public void downloadCategories() throws Exception {
        ArrayList<Section> sections = mDBAdapter.getSectionsList(Section.FLAG_SELECT_ALL);

        for (Section section : sections) {
            ArrayList<Category> feedList = getFeedList(section);
            ArrayList<Category> dbList = mDBAdapter.getCategoriesList(section.getId());

            int i = 0;
            for (Category category : feedList) {
                // Numbers follow feed position, with 0 for the first entry, and are set before
                // matching so that new rows are inserted with their order.
                category.setNumber(i++);
            }

            // Keep only new categories in feedList and only obsolete ones in dbList
            for (i = 0; i < feedList.size(); ++i) {
                Category category = feedList.get(i);
                int index = dbList.indexOf(category);
                if (index != -1) {
                    feedList.remove(i);
                    dbList.remove(index);
                    // Removing shifts the next entry into slot i, so stepping back keeps that
                    // entry from being skipped.
                    i--;
                }
            }

            if (dbList.size() > 0) {
                mDBAdapter.deleteCategories(section.getId(), dbList);
            }

            if (feedList.size() > 0) {
                mDBAdapter.insertCategories(section.getId(), feedList);
            }
        }

        mPrefs.setTimestamp(Preferences.Timestamp.CATEGORIES);
    }

    private ArrayList<Category> getFeedList(Section section) throws Exception {
        ArrayList<Category> list = new ArrayList<Category>();
        String feed = mHttpHelper.getString(section.getCategoriesUrl());
        Document doc = Jsoup.parse(feed);

        Elements items = doc.select("begin");
        Element cid;
        Element title;

        for (Element item : items) {
            cid = item.child(0);
            // Each begin item must have cid as its first child and titles as its second; any other
            // layout aborts the whole download.
            if (cid != null && cid.tagName().equals("cid")) {

                title = item.child(1);
                if (title != null && title.tagName().equals("titles")) {
                    // Integer.parseInt throws NumberFormatException on a non-numeric id, which
                    // also ends the run.
                    Category category = new Category(section.getId(), Integer.parseInt(cid.text()), title.text());
                    list.add(category);
                } else {
                    throw new InvalidFeedException("Categories feed error: missing <titles> tag");
                }

            } else {
                throw new InvalidFeedException("Categories feed error: missing <cid> tag");
            }
        }

        return list;
    }

}

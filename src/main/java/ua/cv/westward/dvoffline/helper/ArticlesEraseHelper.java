/*
 * Erases every stored article. It walks all rows of the ARTICLES table, and for each one it
 * removes the article's cache folder under the cache base and then its database record.
 */
package ua.cv.westward.dvoffline.helper;

import android.content.Context;

import ua.cv.westward.dvoffline.db.ArticleCursorWrapper;
import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.types.Article;
import ua.cv.westward.dvoffline.utils.FileUtils;

public class ArticlesEraseHelper {

    private final Context mContext;
    private final DBAdapter dbAdapter;
    private final String mBasePath;

    public ArticlesEraseHelper(Context context) {
        mContext = context.getApplicationContext();
        mBasePath = FileUtils.getCacheDir(mContext, "cache", false);
        dbAdapter = DBAdapter.getInstance(mContext);
    }

    public void deleteAllArticles() {
        String query = "SELECT * FROM ARTICLES";
        ArticleCursorWrapper cw = new ArticleCursorWrapper(dbAdapter.rawQuery(query, null));
        try {
            if (cw.moveToFirst()) {
                do {
                    Article a = new Article(cw);
                    deleteArticle(a);
                } while (cw.moveToNext());
            }
        } finally {
            // Closing in finally releases the cursor even if a deletion throws partway, which
            // leaves the remaining articles in place.
            cw.close();
        }
    }

    private void deleteArticle(Article a) {
        FileUtils.deleteDirectory(mBasePath, a.getCacheDirectory());
        dbAdapter.deleteArticle(a);
    }

}

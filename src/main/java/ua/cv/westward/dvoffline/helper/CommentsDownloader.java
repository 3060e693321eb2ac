/*
 * Downloads an article's comments feed and stores the comments in the database inside one
 * transaction. loadComments picks a full feed when reloading, or an incremental feed that starts
 * at the article's comments timestamp. It then runs BaseXmlLoader with CommentsParser as the SAX
 * handler. The parser clears the old comments on a reload and, for each post, either inserts the
 * comment or updates an existing one. Because the deletion and every write share the transaction,
 * a failed download leaves the stored comments as they were.
 */
package ua.cv.westward.dvoffline.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.types.Article;
import ua.cv.westward.dvoffline.types.ArticleComment;
import ua.cv.westward.dvoffline.types.Section;

public class CommentsDownloader {

    private final Context mAppContext;

    public CommentsDownloader(Context context) {
        mAppContext = context.getApplicationContext();
    }

    public void loadComments(Section section, Article article, boolean reload)
            throws IOException {
        DBAdapter dbAdapter = DBAdapter.getInstance(mAppContext);
        SQLiteDatabase database = dbAdapter.getDatabase();

        try {
            StringBuilder feedUrl = new StringBuilder().append("http://api.dimonvideo.ru");

            if (reload) {
                feedUrl.append("/smart/commapi3.php?razdel=")
                        .append(section.getName())
                        .append("&lid=")
                        .append(article.getSiteId());
            } else {
                final long commentsTimestamp = article.getCommentsTs();
                feedUrl.append("/smart/commapi2.php?razdel=")
                        .append(section.getName()).append("&lid=").append(article.getSiteId())
                        .append("&from=").append(commentsTimestamp / 1000L);
            }

            database.beginTransaction();

            DefaultHandler commentsParser = new CommentsParser(mAppContext, article, reload);
            BaseXmlLoader xmlLoader = new BaseXmlLoader(mAppContext, commentsParser);
            xmlLoader.setEncoding("windows-1251")
                    .setTag("Article comments parser")
                    .load(feedUrl.toString());

            // Reached only if load returns normally; otherwise endTransaction rolls back the
            // deletion and any comments already written.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    private static class CommentsParser extends DefaultHandler {
        private static final String TAG_ROOT = "comments";
        private static final String TAG_POST = "post";
        private static final String TAG_TEXT = "text";
        private final Article mArticle;
        private final boolean mReloadComments;
        private final DBAdapter mDBAdapter;
        private ArticleComment mComment;
        private StringBuilder mTextBuffer;
        /**
         * Stays false until the comments root element opens, so any elements before it are
         * ignored.
         */
        private boolean mValidFeed;

        public CommentsParser(Context context, Article article, boolean reload) {
            mArticle = article;
            mReloadComments = reload;
            mDBAdapter = DBAdapter.getInstance(context);
        }

        public void startDocument() throws SAXException {
            if (mReloadComments) {
                mDBAdapter.deleteComments(mArticle);
            }
        }

        public void endDocument() throws SAXException {
            // Nothing.
        }

        public void startElement(String uri, String localName,
                                 String qName, Attributes attributes) throws SAXException {
            if (mValidFeed) {
                if (localName.equals(TAG_POST)) {
                    // A new comment is built from the post element's attributes; its text is
                    // filled in when the following text element closes.
                    mComment = new ArticleComment(mArticle.getSectionId(), mArticle.getSiteId(), attributes);
                } else if (localName.equals(TAG_TEXT)) {
                    mTextBuffer = new StringBuilder();
                }
            } else {
                if (localName.equals(TAG_ROOT)) {
                    mValidFeed = true;
                }
            }
        }

        public void characters(char[] ch, int start, int length) throws SAXException {
            // Characters are kept only after the first text element has opened.
            if (mTextBuffer != null) {
                mTextBuffer.append(ch, start, length);
            }
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (mValidFeed && localName.equals(TAG_TEXT)) {
                mComment.setText(
                        mTextBuffer != null ? mTextBuffer.toString() : null);

                // On a reload this article's comments were already deleted, so each comment is
                // inserted directly; an incremental load tries an update first and inserts when
                // updateComment returns false.
                if (mReloadComments) {
                    mDBAdapter.addComment(mComment);
                } else if (!mDBAdapter.updateComment(mComment)) {
                    mDBAdapter.addComment(mComment);
                }
            }
        }
    }
}

/*
 * Fetches forum data over HTTP and turns the XML replies into database rows or in-memory lists.
 * Every public method builds a fresh SAX handler and hands it to BaseXmlLoader with the
 * windows-1251 encoding. Once parsing ends, the method reads the result off that handler. The
 * category list is written straight into the FORUMS table inside one transaction, which the
 * handler opens in startDocument and commits in endDocument. Topics come back as objects filled
 * with last-visit data from the topics table, while posts come back as parsed objects only.
 * Handlers hold per-parse state, so each one serves a single load.
 */
package ua.cv.westward.dvoffline.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.forum.ForumCategory;
import ua.cv.westward.dvoffline.forum.ForumPost;
import ua.cv.westward.dvoffline.forum.ForumTopic;

/**
 * Downloads forums feed from the website.
 */
public class ForumsDownloader {

    private static final String ALL_FORUMS_LIST = "http://api.dimonvideo.ru/smart/forumsapi.php?op=4";
    /**
     * Format pattern whose %d takes the topic id; getForumTopic fills it using Locale.US so the
     * number is always written with ASCII digits.
     */
    private static final String FORUM_TOPIC = "http://api.dimonvideo.ru/smart/forumsapi.php?op=55&id=%d";

    private final Context mContext;

    public ForumsDownloader(Context appContext) {
        mContext = appContext;
    }

    /**
     * Downloads main feed from the website.
     *
     * @return true if feed has changed since last update
     * @throws java.io.IOException in the case of any network operations error.
     */
    public boolean updateForumsFeed() throws IOException {
        // The parser is created outside the try so the finally block can reach its database handle
        // and close any transaction that a failed parse left open.
        final CategoriesParser parser = new CategoriesParser(mContext);
        try {
            new BaseXmlLoader(mContext, parser).setEncoding("windows-1251").setTag("Forum categories parser").load(ALL_FORUMS_LIST);
        } finally {
            // A failed parse never reaches endDocument: its transaction ends here unmarked, so the
            // forums stay as they were.
            if (parser.mDB.inTransaction()) {
                parser.mDB.endTransaction();
            }
        }
        // True whenever the feed held at least one category element or the final sweep deleted a
        // row, because updateOrInsertRecord marks a change for every category, not only for
        // altered ones.
        return parser.isDataChanged();
    }

    /**
     * Downloads forum topics feed from the website.
     *
     * @return forum topics list
     * @throws IOException in the case of any network operations error.
     */
    public List<ForumTopic> getForumTopics(String url) throws IOException {
        final TopicsParser parser = new TopicsParser(mContext);
        new BaseXmlLoader(mContext, parser).setEncoding("windows-1251").setTag("Forum topics parser").load(url);
        // Null rather than an empty list when the feed had no topic elements, because TopicsParser
        // creates its list lazily.
        return parser.getTopics();
    }

    /**
     * Downloads forum topic from the website.
     *
     * @return forum topic
     * @throws IOException in the case of any network operations error.
     */
    public ForumTopic getForumTopic(int topicId) throws IOException {
        final TopicsParser parser = new TopicsParser(mContext);
        // For example, topicId 42 puts 42 into the id query parameter of the pattern.
        new BaseXmlLoader(mContext, parser).setEncoding("windows-1251").setTag("Forum topic parser").load(String.format(Locale.US, FORUM_TOPIC, topicId));
        final List<ForumTopic> results = parser.getTopics();
        // The single-topic reply goes through the list parser, so the first topic is taken and
        // null stands for an empty or topic-less reply.
        return results != null && results.size() > 0 ? results.get(0) : null;
    }

    /**
     * Downloads forum posts feed from the website.
     *
     * @return forum posts list
     * @throws IOException in the case of any network operations error.
     */
    public List<ForumPost> getForumPosts(String url) throws IOException {
        final PostsParser parser = new PostsParser();
        new BaseXmlLoader(mContext, parser).setEncoding("windows-1251").setTag("Forum posts parser").load(url);
        // Null when no post was completed, since PostsParser adds a post only when its text
        // element ends.
        return parser.getPosts();
    }

    /**
     * Xml parser for forums feed.
     */
    private static class CategoriesParser extends DefaultHandler {

        private static final String TAG_ROOT = "forums";
        private static final String TAG_CATEGORY = "forumcat";

        /**
         * Where-clause that matches a row by its site id; updateOrInsertRecord binds the forum id
         * to it.
         */
        private static final String SQL_UPDATE = "siteid=?";
        /**
         * Rows still holding the marker 0 that startDocument wrote to every row are removed in
         * endDocument.
         */
        private static final String SQL_DELETE = "marker=0";

        /**
         * Shared application database; updateForumsFeed also reads this field so it can end a
         * transaction left open by a parse that threw.
         */
        private final SQLiteDatabase mDB;
        /**
         * Set once the root element is seen; category elements are accepted only after that.
         */
        private boolean mValidFeed;
        /**
         * Reported by isDataChanged after the load; stays false if parsing failed before any
         * category or deletion.
         */
        private boolean mDataChanged;

        public CategoriesParser(Context context) {
            mDB = DBAdapter.getInstance(context).getDatabase();
        }

        public boolean isDataChanged() {
            return mDataChanged;
        }

        @Override
        public void startDocument() throws SAXException {
            // the whole feed is processed in one transaction
            mDB.beginTransaction();

            // mark all records as unprocessed
            final ContentValues cv = new ContentValues();
            cv.put("marker", 0);
            // The null where-clause touches every row of FORUMS, so the reset covers forums from
            // all earlier loads.
            mDB.update("FORUMS", cv, null, null);
        }

        @Override
        public void endDocument() throws SAXException {
            // delete all unprocessed records
            if (mDB.delete("FORUMS", SQL_DELETE, null) > 0) {
                // Removed forums count as a change even when the feed brought no categories at
                // all.
                mDataChanged = true;
            }
            // The commit happens only here, so the marker reset and every row write of this parse
            // land together or not at all.
            mDB.setTransactionSuccessful();
            mDB.endTransaction();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // For a feed like <forums><forumcat/><forumcat/></forums>, the root sets mValidFeed
            // and each category then goes through updateOrInsertRecord. A category met before the
            // root falls through to the exception.
            if (mValidFeed && localName.equals(TAG_CATEGORY)) {
                //inserting elements FORUMS cat
                updateOrInsertRecord(new ForumCategory(attributes));
            } else if (localName.equals(TAG_ROOT)) {
                mValidFeed = true;
            } else {
                // we are here if localName in not equal
                // to TAG_ROOT when mValidFeed == false
                // or localName not in (TAG_ROOT, TAG_CATEGORY)
                // when mValidFeed == true
                throw new SAXException("Invalid tags in the feed");
            }
        }

        /**
         * Updates or inserts forum category entries into the database
         *
         * @param category forum category
         */
        private void updateOrInsertRecord(ForumCategory category) {
            // The forum id is bound as text; for example, forum 7 gives the argument "7" for
            // siteid=?.
            final String[] args = { String.valueOf(category.getForumId()) };
            int rows = mDB.update("FORUMS", category.getUpdateValues(), SQL_UPDATE, args);
            // No row had this site id, so the category is new and is inserted with its full value
            // set.
            if (rows == 0) {
                mDB.insert("FORUMS", null, category.getInsertValues());
            }
            // changed at this point because the feed must be
            // proceeded to the end successfully to complete processing
            mDataChanged = true;
        }
    }


    /**
     * Xml parser for forum topics feed.
     */
    private static class TopicsParser extends DefaultHandler {

        private static final String TAG_ROOT = "topics";
        private static final String TAG_TOPIC = "topic";
        private static final String TAG_REPORT = "report";
        private static final String TAG_TEXT = "text";

        /**
         * Kept only so endDocument can reach the database.
         */
        private final Context mContext;
        private boolean mValidFeed;
        /**
         * Created on the first topic, so it stays null for a feed without topics.
         */
        private List<ForumTopic> mList;

        public TopicsParser(Context context) {
            mContext = context;
        }

        public List<ForumTopic> getTopics() {
            return mList;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // Report and text elements are let through wherever they appear, before or after the
            // root, and are otherwise ignored.
            if (mValidFeed && localName.equals(TAG_TOPIC)) {
                if (mList == null) {
                    mList = new ArrayList<ForumTopic>();
                }
                mList.add(new ForumTopic(attributes));
            } else if (localName.equals(TAG_ROOT)) {
                mValidFeed = true;
            } else if (!(localName.equals(TAG_REPORT) || localName.equals(TAG_TEXT))) {
                // Reached by any unknown tag, and also by a topic element met before the root.
                throw new SAXException("Invalid tag '" + localName + "' in the topics feed");
            }
        }

        @Override
        public void endDocument() throws SAXException {
            // Skipped for an empty result, so the database is queried only when there are topics
            // to enrich.
            if (mList != null) {
                // load last visit dates map
                final SparseArray<LastVisitDate> lastVisitDates = new SparseArray<LastVisitDate>();
                // Columns are read by position (0 is the record id, 1 the topic id, 2 the last
                // visit time), so the table's column order must stay this way.
                final Cursor cursor = DBAdapter.getInstance(mContext).getDatabase().rawQuery("SELECT * FROM topics", null);
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            final int recordId = cursor.getInt(0);
                            final int topicId = cursor.getInt(1);
                            final long visitDate = cursor.getLong(2);
                            final LastVisitDate lastVisit = new LastVisitDate(recordId, visitDate);
                            // Keyed by topic id; if two rows share one, append falls back to a
                            // replacing put and the later row wins.
                            lastVisitDates.append(topicId, lastVisit);
                        }
                        while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
                // fill in database info
                final Iterator<ForumTopic> itr = mList.iterator();
                while (itr.hasNext()) {
                    ForumTopic topic = itr.next();
                    // The lookup uses the topic's theme id, which must equal the stored topic id
                    // column for a match.
                    final LastVisitDate lastVisit = lastVisitDates.get(topic.getThemeId());
                    if (lastVisit != null) {
                        topic.setDatabaseData(lastVisit.mRecordId, lastVisit.mVisitDate);
                    } else {
                        // topic has not been visited yet
                        topic.setDatabaseData(-1, 0L);
                    }
                }
            }
        }

        /**
         * Pairs the row id with the last visit time for one topic; used only inside endDocument.
         */
        private static class LastVisitDate {
            public int mRecordId;
            public long mVisitDate;

            public LastVisitDate(int recordId, long date) {
                mRecordId = recordId;
                mVisitDate = date;
            }
        }
    }

    /**
     * Xml parser for forum posts feed.
     */
    private static class PostsParser extends DefaultHandler {

        private static final String TAG_ROOT = "posts";
        private static final String TAG_POST = "post";
        private static final String TAG_TEXT = "text";

        /**
         * Set by the root element. Unlike the other parsers, tags seen before the root are
         * silently skipped instead of rejected.
         */
        private boolean mValidFeed;
        private List<ForumPost> mList;
        /**
         * Post being built between its post element and the end of its text element.
         */
        private ForumPost mPost;
        /**
         * Buffer for the current text element. A new one starts at each text tag, so characters
         * never carry over into the next post's text.
         */
        private StringBuilder mTextBuffer;

        public List<ForumPost> getPosts() {
            return mList;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if (mValidFeed) {
                if (localName.equals(TAG_POST)) {
                    if (mList == null) {
                        mList = new ArrayList<ForumPost>();
                    }
                    // Created here but added to the list only when its text ends, so a post with
                    // no text element is dropped.
                    mPost = new ForumPost(attributes);
                } else if (localName.equals(TAG_TEXT)) {
                    mTextBuffer = new StringBuilder();
                }
            } else if (localName.equals(TAG_ROOT)) {
                mValidFeed = true;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            if (mTextBuffer != null) {
                // SAX may split one text node across several calls, so the pieces are appended
                // rather than assigned.
                mTextBuffer.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (mValidFeed && localName.equals(TAG_TEXT)) {
                // The text is stored untrimmed, exactly as the buffer collected it, including the
                // characters of any nested elements.
                mPost.setText(mTextBuffer != null ? mTextBuffer.toString() : null);
                // Adding happens here because endElement does not handle the post end tag.
                mList.add(mPost);
            }
        }
    }

}

/*
 * Wraps one SQLite database for the app. A single process-wide instance comes from getInstance,
 * and a nested SQLiteOpenHelper opens the database, creates eight tables, loads starting rows from
 * raw XML resources and migrates older schema versions. Reads go through CursorWrapper subclasses
 * whose index constants must match the column order of the CREATE statements, or through list
 * builders that close their own cursor. Multi-row writes run inside one transaction so that a
 * failure rolls every step back: category selection, deleting an article with its comments, and
 * batch option changes. Articles and their comments are linked by the pair of section id and
 * article site id.
 */
package ua.cv.westward.dvoffline.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseIntArray;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.messages.SiteMessage;
import ua.cv.westward.dvoffline.service.ServiceCommand;
import ua.cv.westward.dvoffline.types.Article;
import ua.cv.westward.dvoffline.types.ArticleComment;
import ua.cv.westward.dvoffline.types.Category;
import ua.cv.westward.dvoffline.types.Section;
import ua.cv.westward.dvoffline.utils.Commands;
import ua.cv.westward.dvoffline.utils.Utils;

/**
 * Lint's DefaultLocale check is suppressed for the class because SQL is built with String.format;
 * the message queries pass Locale.US explicitly, so digits stay ASCII.
 */
@SuppressLint("DefaultLocale") public class DBAdapter {
    //DB SCHEMA
    public static final String TABLE_SECTIONS = "SECTIONS";
    /**
     * The SECTIONS column keys match the literal names in the helper's SECTIONS_CREATE, so a
     * rename must be made in both places.
     */
    public static final String KEY_SECTION_ID = "_id";
    public static final String KEY_SECTION_SECTID = "sectid";
    public static final String KEY_SECTION_TITLE = "title";
    public static final String KEY_SECTION_OPTIONS = "options";
    public static final String KEY_SECTION_SECTION = "section";
    public static final String KEY_SECTION_ICON = "icon";
    public static final String KEY_SECTION_EXCLUDE = "exclude";

    public static final String TABLE_FORUMS = "FORUMS";
    public static final String KEY_FORUM_ID = "_id";

    public static final String KEY_FORUM_PARENT_ID = "parent";
    public static final String KEY_FORUM_SITEID = "siteid";

    public static final String KEY_FORUM_TOPICS = "topics";
    public static final String KEY_FORUM_MARKER = "marker";
    public static final String KEY_FORUM_POSTS = "posts";
    public static final String KEY_FORUM_DESCRIPTION = "descr";
    public static final String KEY_FORUM_OPTIONS = "options";
    public static final String KEY_FORUM_POSITION = "position";
    public static final String KEY_FORUM_TITLE = "title";
    public static final String KEY_FORUM_LAST_DATE = "last_date";
    public static final String KEY_FORUM_LAST_TITLE = "last_title";
    public static final String KEY_FORUM_LAST_POSTER = "last_poster";
    public static final String KEY_FORUM_LAST_VISIT = "last_visit";

    /**
     * This table is created by onCreate and dropped and recreated by several upgrade steps, so
     * rows stored in it do not survive those steps.
     */
    private static final String FORUMS_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_FORUMS + " (" +
        KEY_FORUM_ID + " integer primary key autoincrement, " +
        KEY_FORUM_SITEID + " integer not null, " +
        KEY_FORUM_PARENT_ID + " integer not null, " +
        KEY_FORUM_TITLE + " text not null, " +
        KEY_FORUM_DESCRIPTION + " text, " +
        KEY_FORUM_TOPICS + " integer not null, " +
        KEY_FORUM_POSTS + " integer not null, " +
        KEY_FORUM_LAST_DATE + " integer not null, " +
        KEY_FORUM_LAST_POSTER + " text, " +
        KEY_FORUM_LAST_TITLE + " text, " +
        KEY_FORUM_POSITION + " integer not null, " +
        KEY_FORUM_OPTIONS + " integer default 0, " +
        KEY_FORUM_MARKER + " integer default 0, " +
        KEY_FORUM_LAST_VISIT + " long default 0" +
        ");";

    public static final String TABLE_TOPICS = "TOPICS";
    public static final String KEY_TOPICS_ID = "_id";
    /**
     * The Java name and the SQL column name differ here ("topic_id"), so raw SQL against TOPICS
     * must use the column string, not the constant's name.
     */
    public static final String KEY_TOPICS_SITEID = "topic_id";
    public static final String KEY_TOPICS_LAST_VISIT = "last_visit";

    private static final String TOPICS_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_TOPICS + " (" +
            KEY_TOPICS_ID + " integer primary key autoincrement, " +
            KEY_TOPICS_SITEID + " integer not null, " +
            KEY_TOPICS_LAST_VISIT + " long default 0" +
            ");";

    public static final String TABLE_ARTICLES = "ARTICLES";
    public static final String KEY_ARTICLE_ID = "_id";
    public static final String KEY_ARTICLE_SITEID = "siteid";
    public static final String KEY_ARTICLE_SECTID = "sectid";
    public static final String KEY_ARTICLE_SECTNAME = "sectname";
    public static final String KEY_ARTICLE_CATID = "catid";
    public static final String KEY_ARTICLE_CATNAME = "catname";
    public static final String KEY_ARTICLE_TITLE = "title";
    public static final String KEY_ARTICLE_AUTHOR = "author";
    public static final String KEY_ARTICLE_DATE = "date";
    public static final String KEY_ARTICLE_OPTIONS = "options";
    public static final String KEY_ARTICLE_LOAD_TS = "load_ts";
    public static final String KEY_ARTICLE_COMMENTS = "comments";
    public static final String KEY_ARTICLE_COM_TS = "comments_ts";
    public static final String KEY_ARTICLE_FILE = "file";
    public static final String KEY_ARTICLE_FILE_SIZE = "file_size";

    /**
     * The "_2" table replaced an older CATEGORIES table; the upgrade from version 16 creates this
     * one and drops the old one.
     */
    public static final String TABLE_CATEGORIES = "CATEGORIES_2";
    public static final String KEY_CATEGORY_SECTID = "sectid";
    public static final String KEY_CATEGORY_CID = "cid";
    public static final String KEY_CATEGORY_TITLE = "title";
    public static final String KEY_CATEGORY_OPTIONS = "options";
    public static final String KEY_CATEGORY_NUMBER = "number";

    public static final String TABLE_MESSAGES = "MESSAGES";
    public static final String KEY_MSG_ID = "_id";
    public static final String KEY_MSG_SITEID = "siteid";
    public static final String KEY_MSG_DATE = "date";
    public static final String KEY_MSG_AUTHOR = "author";
    public static final String KEY_MSG_TEXT = "text";
    public static final String KEY_MSG_OPTIONS = "options";
    public static final String KEY_MSG_TS = "ts";
    public static final String KEY_MSG_TYPE = "type";
    public static final String KEY_MSG_EXTRA_ID = "extra_id";

    public static final String TABLE_COMMENTS = "COMMENTS";
    public static final String KEY_COMMENTS_ID = "_id";
    public static final String KEY_COMMENTS_SITEID = "siteid";
    public static final String KEY_COMMENTS_SECTID = "section_id";
    public static final String KEY_COMMENTS_ARTICLEID = "article_id";
    public static final String KEY_COMMENTS_EDITDATE = "editdate";
    public static final String KEY_COMMENTS_TEXT = "text";
    public static final String KEY_COMMENTS_DATE = "date";
    public static final String KEY_COMMENTS_AUTHOR = "author";

    /**
     * The column order here is the order CommentsCursorWrapper's index constants rely on, since
     * comments are queried with all columns.
     */
    private static final String COMMENTS_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_COMMENTS + " (" +
        KEY_COMMENTS_ID + " integer primary key autoincrement, " +
        KEY_COMMENTS_SECTID + " integer not null, " +
        KEY_COMMENTS_ARTICLEID + " integer not null, " +
        KEY_COMMENTS_SITEID + " integer not null, " +
        KEY_COMMENTS_AUTHOR + " text, " +
        KEY_COMMENTS_EDITDATE + " integer default 0, " +
        KEY_COMMENTS_DATE + " text, " +
        KEY_COMMENTS_TEXT + " text" +
        ");";

    public static final String TABLE_DOWNLOADS = "DOWNLOADS";
    public static final String KEY_DOWNLOADS_ID = "_id";
    public static final String KEY_DOWNLOADS_PATH = "path";
    public static final String KEY_DOWNLOADS_STATUS = "status";
    public static final String KEY_DOWNLOADS_DATE = "date";
    public static final String KEY_DOWNLOADS_MESSAGE = "message";

    public static final String DATABASE_NAME = "dvoffline.db";
    /**
     * onUpgrade switches on the old version and falls through from that case onward, so raising
     * this number needs a matching case there.
     */
    public static final int DATABASE_VERSION = 19;

    /**
     * Lazily created by getInstance and kept for the life of the process.
     */
    private static DBAdapter mInstance = null;
    // Variable to hold the database instance
    private SQLiteDatabase mDB;

    /**
     * The index constants are positions in SECTION_COLUMNS, not in the table, so they hold only
     * for cursors from getSectionsCursor.
     */
    public class SectionCursorWrapper extends CursorWrapper {
        public static final int sectid = 0;
        public static final int title = 1;
        public static final int exclude = 2;
        public static final int icon = 3;
        public static final int options = 4;
        public static final int section = 5;

        public SectionCursorWrapper(Cursor c) {
            super(c);
        }
    }

    /**
     * getCategoriesCursor queries every column, so these indexes follow the CREATE order of
     * CATEGORIES_2: sectid, cid, title, options, number.
     */
    public class CategoryCursorWrapper extends CursorWrapper {
        public static final int sectid = 0;
        public static final int cid = 1;
        public static final int title = 2;
        public static final int options = 3;
        public static final int number = 4;

        public CategoryCursorWrapper(Cursor c) {
            super(c);
        }
    }

    /**
     * Positions follow COMMENTS_CREATE, where section_id comes before article_id and siteid,
     * unlike the order the key constants are declared in.
     */
    public static class CommentsCursorWrapper extends CursorWrapper {
        public static final int id = 0;
        public static final int section = 1;
        public static final int article = 2;
        public static final int siteid = 3;
        public static final int author = 4;
        public static final int editdate = 5;
        public static final int date = 6;
        public static final int text = 7;

        public CommentsCursorWrapper(Cursor c) {
            super(c);
        }
    }
    
    /**
     * Positions follow MESSAGES_CREATE; extra_id is last both in a fresh table and where the
     * version-3 upgrade appends it with ALTER TABLE.
     */
    public class MessageCursorWrapper extends CursorWrapper {
        public static final int id = 0;
        public static final int siteid = 1;
        public static final int date = 2;
        public static final int author = 3;
        public static final int text = 4;
        public static final int options = 5;
        public static final int timestamp = 6;
        public static final int type = 7;
        public static final int extra_id = 8;

        public MessageCursorWrapper(Cursor c) {
            super(c);
        }
    }

    /**
     * The application context is passed to the helper so that the singleton does not hold on to a
     * short-lived component.
     */
    protected DBAdapter(Context ctx) {
        DBOpenHelper helper = new DBOpenHelper(ctx.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        try {
            // If opening for writing fails, the read-only fallback still lets queries work, but
            // any write method would then fail at call time.
            mDB = helper.getWritableDatabase();
        } catch(SQLiteException ex) {
            mDB = helper.getReadableDatabase();
        }
    }

    /**
     * Synchronized so that two threads calling at once cannot both see null and open two helpers
     * on the same file.
     */
    public static synchronized DBAdapter getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DBAdapter(context);
        }

        return mInstance;
    }

    public SQLiteDatabase getDatabase() {
        return mDB;
    }
    
    /**
     * Passthrough with no column checks; the caller owns the returned cursor and must close it.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
    	return mDB.rawQuery(sql, selectionArgs);
    }

    /**
     * As in SQLiteDatabase.insert, the result is the new row id, or -1 if the insert failed.
     */
    public long insert(String table, ContentValues values) {
        return mDB.insert(table, null, values);
    }

    /**
     * Returns the number of rows changed; zero means the where clause matched nothing.
     */
    public int update(String table, ContentValues values, String where, String[] args) {
        return mDB.update(table, values, where, args);
    }

    public int delete(String table, String where, String[] args) {
        return mDB.delete(table, where, args);
    }

    // Sections
    private static final String[] SECTION_COLUMNS = {
            KEY_SECTION_SECTID, KEY_SECTION_TITLE, KEY_SECTION_EXCLUDE,
            KEY_SECTION_ICON, KEY_SECTION_OPTIONS, KEY_SECTION_SECTION
    };

    /**
     * The section id is an int concatenated into the where clause, so no arguments array is
     * needed; every column that getValues supplies is overwritten.
     */
    public void updateSection(Section section) {
        int sectid = section.getId();
        String where = KEY_SECTION_SECTID + "=" + sectid;
        mDB.update(TABLE_SECTIONS, section.getValues(), where, null);
    }

    /**
     * Each update commits on its own, so a failure partway leaves the earlier sections already
     * changed.
     */
    public void updateSections(ArrayList<Section> list) {
        Iterator<Section> itr = list.iterator();
        while(itr.hasNext()){
            Section section = itr.next();
            updateSection(section);
        }
    }

    /**
     * Returns an empty list when no row matches; the finally block closes the cursor even if
     * building a Section throws.
     */
    public ArrayList<Section> getSectionsList(int options){
        ArrayList<Section> list = new ArrayList<Section>();
        SectionCursorWrapper c = getSectionsCursor(options);
        try {
            if(c.moveToFirst()){
                do{
                    Section section = new Section(c);
                    list.add(section);
                }while(c.moveToNext());
            }
        }finally{
            c.close();
        }
        return list;
    }

    // options <= 0 means return all
    public SectionCursorWrapper getSectionsCursor(int options){
        String where = null, args[] = null;
        // This is an equality match on the whole options value, not a bit test, so options 3
        // matches only rows whose options are exactly 3.
        if(options > 0){
            where = KEY_SECTION_OPTIONS + "=?";
            args = new String[]{ Integer.toString(options) };
        }
        return new SectionCursorWrapper(
                mDB.query(TABLE_SECTIONS, SECTION_COLUMNS, where, args, null, null, KEY_SECTION_ID));
    }

    // Categories
    public void insertCategories(int sectid, ArrayList<Category> list) {
        // Inserts row by row without a transaction; the rows are keyed by whatever section id
        // getNewValues supplies.
        Iterator<Category> itr = list.iterator();
        while(itr.hasNext()){
            Category category = itr.next();
            mDB.insert(TABLE_CATEGORIES, null, category.getNewValues());
        }
    }

    public void deleteCategories(int sectid, ArrayList<Category> list) {
        Iterator<Category> itr = list.iterator();
        while(itr.hasNext()){
            Category category = itr.next();
            // Each category is removed by the pair (sectid, cid), so a cid that also exists in
            // another section is left alone there.
            String where = KEY_CATEGORY_SECTID + "=? AND " + KEY_CATEGORY_CID + "=?";
            String args[] = new String[]{ String.valueOf(sectid), String.valueOf(category.getCategory()) };
            mDB.delete(TABLE_CATEGORIES, where, args);
        }
    }

    public void updateCategories(int sectid, ArrayList<Category> list) {
        // The category updates and the section's exclude string are written together, so a failure
        // keeps them in step by rolling both back.
        mDB.beginTransaction();
        try{
            String sid = String.valueOf(sectid);
            String where = KEY_CATEGORY_SECTID + "=? AND " + KEY_CATEGORY_CID + "=?";
            // args[0] is fixed to the section id once, and only args[1] is rewritten per category
            // before each update.
            String[] args = new String[2];
            args[0] = sid;
            StringBuilder exclude = new StringBuilder();

            Iterator<Category> itr = list.iterator();
            while(itr.hasNext()){
                Category category = itr.next();
                // Selected categories are gathered into a comma-separated id list: selecting cids
                // 3 and 7 yields "3,7", and selecting none stores an empty string.
                if(category.isSelected()){
                    if(exclude.length() > 0) exclude.append(',');
                    exclude.append(category.getCategory());
                }
                args[1] = String.valueOf(category.getCategory());
                mDB.update(TABLE_CATEGORIES, category.getUpdateValues(), where, args);
            }

            // getArticlesCursor later pastes this exclude string into "catid NOT IN(...)", hiding
            // articles from the selected categories.
            ContentValues cv = new ContentValues();
            cv.put(KEY_SECTION_EXCLUDE, exclude.toString());
            where = KEY_SECTION_SECTID + "=" + sid;
            mDB.update(TABLE_SECTIONS, cv, where, null);

            mDB.setTransactionSuccessful();
        }finally{
            mDB.endTransaction();
        }
    }

    /**
     * Categories come back ordered by title, as getCategoriesCursor asks; an unknown section gives
     * an empty list.
     */
    public ArrayList<Category> getCategoriesList(int sectid){
        ArrayList<Category> list = new ArrayList<Category>();
        CategoryCursorWrapper c = getCategoriesCursor(sectid);
        try{
            if(c.moveToFirst()){
                do{
                    Category category = new Category(c);
                    list.add(category);
                }while(c.moveToNext());
            }
        }finally{
            c.close();
        }
        return list;
    }

    public CategoryCursorWrapper getCategoriesCursor(int sectid){
        String where = KEY_CATEGORY_SECTID + "=?";
        String[] args = new String[]{ String.valueOf(sectid) };
        return new CategoryCursorWrapper(
                mDB.query(TABLE_CATEGORIES, null, where, args, null, null, KEY_CATEGORY_TITLE));
    }

    // Articles
    public void insertArticle(Article article) {
        mDB.insert(TABLE_ARTICLES, null, article.getNewValues());
    }

    /**
     * Comments store the article's site id in their article_id column, so the same two arguments
     * match both the article rows and its comments.
     */
    public void deleteArticle(Article article) {
        final String SECTID = String.valueOf(article.getSectionId());
        final String SITEID = String.valueOf(article.getSiteId());
        String whereA = KEY_ARTICLE_SECTID + "=? AND " + KEY_ARTICLE_SITEID + "=?";
        String whereC = KEY_COMMENTS_SECTID + "=? AND " + KEY_COMMENTS_ARTICLEID + "=?";
        String[] args = {SECTID, SITEID};
        // Both deletes share one transaction, so an article is never removed while its comments
        // stay behind.
        mDB.beginTransaction();
        try {
            mDB.delete(TABLE_ARTICLES, whereA, args);
            mDB.delete(TABLE_COMMENTS, whereC, args);
            mDB.setTransactionSuccessful();
        } finally {
            mDB.endTransaction();
        }
    }

    /**
     * Only the values from getUpdateOptions are written; the article is found by section id and
     * site id, not by _id.
     */
    public void updateArticleOptions(Article article) {
        final String where = KEY_ARTICLE_SECTID + "=? AND " + KEY_ARTICLE_SITEID + "=?";
        final String[] args = {String.valueOf(article.getSectionId()), String.valueOf(article.getSiteId())};
        mDB.update(TABLE_ARTICLES, article.getUpdateOptions(), where, args);
    }

    /**
     * Same lookup as updateArticleOptions, but it writes the values from getUpdateComments.
     */
    public void updateArticleComments(Article article) {
        final String where = KEY_ARTICLE_SECTID + "=? AND " + KEY_ARTICLE_SITEID + "=?";
        final String[] args = {String.valueOf(article.getSectionId()), String.valueOf(article.getSiteId())};
        mDB.update(TABLE_ARTICLES, article.getUpdateComments(), where, args);
    }

    /**
     * The sparse array maps article site id to a new options value: {101 -> 1, 102 -> 3} in
     * section 5 runs two updates, setting options to 1 and 3 on those rows.
     */
    public void updateArticles(int sectionId, SparseIntArray options) {
        // One ContentValues and one args array are reused across the loop; each pass overwrites
        // the options value and args[1].
        ContentValues cv = new ContentValues();
        String where = KEY_ARTICLE_SECTID + "=? AND " + KEY_ARTICLE_SITEID + "=?";
        final String[] args = new String[2];
        args[0] = String.valueOf(sectionId);
        mDB.beginTransaction();
        try {
            int count = options.size();
            for (int i = 0; i < count; i++) {
                cv.put(KEY_ARTICLE_OPTIONS, options.valueAt(i));
                args[1] = String.valueOf(options.keyAt(i));
                mDB.update(TABLE_ARTICLES, cv, where, args);
            }
            mDB.setTransactionSuccessful();
        } finally {
            mDB.endTransaction();
        }
    }

    /**
     * This sets or clears the flag bits on the section's articles with a single UPDATE. For
     * section 5, flag 4 and value true it runs "UPDATE ARTICLES SET options = options|4 WHERE
     * sectid=5". With value false it emits "options& ~4" instead. The section's view options
     * limit the update to the rows getArticlesCursor shows: 65536 to starred articles, 131072 to
     * unread ones.
     */
    public void updateAllArticles(Section section, int flag, boolean value) {
        // execSQL reports no row count, so a caller cannot tell from this call how many articles
        // changed.
        final StringBuilder query = new StringBuilder();
        query.append("UPDATE ");
        query.append(DBAdapter.TABLE_ARTICLES);
        query.append(" SET ");
        query.append(DBAdapter.KEY_ARTICLE_OPTIONS);
        query.append(" = ");
        query.append(DBAdapter.KEY_ARTICLE_OPTIONS);
        if (value) {
            query.append('|');
            query.append(flag);
        } else {
            query.append("& ~");
            query.append(flag);
        }
        query.append(" WHERE ");
        query.append(DBAdapter.KEY_ARTICLE_SECTID);
        query.append('=');
        query.append(section.getId());
        if (section.getOption(Section.FLAG_SHOW_STARRED_ONLY)) {
            query.append(" AND ");
            query.append(DBAdapter.KEY_ARTICLE_OPTIONS);
            query.append(" & 2");
        }
        if (section.getOption(Section.FLAG_SHOW_UNREAD_ONLY)) {
            query.append(" AND not ");
            query.append(DBAdapter.KEY_ARTICLE_OPTIONS);
            query.append(" & 1");
        }
        mDB.execSQL(query.toString());
    }

    /**
     * Builds the list view query from the section's settings. For section 5 with exclude "3,7" and
     * starred-only set, the where clause becomes "sectid=5 AND catid NOT IN(3,7) AND options&"
     * followed by OPTION_STARRED.
     */
    public ArticleCursorWrapper getArticlesCursor(Section section){
        final StringBuilder where = new StringBuilder();
        where.append(KEY_ARTICLE_SECTID);
        where.append('=');
        where.append(section.getId());
        // The exclude text goes into the SQL unquoted, so it must stay a comma-separated list of
        // integers as updateCategories writes it.
        if (!Utils.isEmpty(section.getExclude())) {
            where.append(" AND ");
            where.append(KEY_ARTICLE_CATID);
            where.append(" NOT IN(");
            where.append(section.getExclude());
            where.append(')');
        }
        if (section.getOption(Section.FLAG_SHOW_STARRED_ONLY)) {
            where.append(" AND ");
            where.append(KEY_ARTICLE_OPTIONS);
            where.append('&');
            where.append(Article.OPTION_STARRED);
        }
        if (section.getOption(Section.FLAG_SHOW_UNREAD_ONLY)) {
            where.append(" AND not ");
            where.append(KEY_ARTICLE_OPTIONS);
            where.append('&');
            where.append(Article.OPTION_READ);
        }
        // Dates sort oldest first unless the section asks for newest first.
        String orderBy = KEY_ARTICLE_DATE;
        if (section.getOption(Section.FLAG_ORDER_NEW_FIRST)) {
            orderBy += " DESC";
        }
        
        return new ArticleCursorWrapper(mDB.query(
            TABLE_ARTICLES, null, where.toString(), null, null, null, orderBy));
    }
    
    /**
     * Unlike the Section overload, this one applies no category or flag filters and always sorts
     * newest first.
     */
    public ArticleCursorWrapper getArticlesCursor(int sectionId) {
        final String orderBy = KEY_ARTICLE_DATE + " DESC";
        return new ArticleCursorWrapper(mDB.query(
                TABLE_ARTICLES, null, KEY_ARTICLE_SECTID + "=" + sectionId, null, null, null, orderBy));
    }
    
    /**
     * Returns null rather than an empty list when no article matches, so callers must check for
     * null before use.
     */
    public List<Article> getArticleRecords(int sectionId, int siteId) {
    	final String sql = "SELECT * FROM " + TABLE_ARTICLES +
    			" WHERE " + KEY_ARTICLE_SECTID + "=" + sectionId + 
    			" AND " + KEY_ARTICLE_SITEID + "=" + siteId; 
    	ArticleCursorWrapper cw = new ArticleCursorWrapper(mDB.rawQuery(sql, null));
    	List<Article> list = null;
    	try {
    		if(cw.moveToFirst()) {
    			// An initial capacity of 2 suits the expected one or two rows for a (section, site
    			// id) pair.
    			list = new ArrayList<Article>(2);
    			do {
    				Article a = new Article(cw);
    				list.add(a);
    			} while(cw.moveToNext());
    		}
    	}finally {
    		cw.close();
    	}
    	
    	return list;
    }

    /**
     * With select true a row must have every bit of options set; with select false, none of them.
     * For options 6, the test is "options & 6=6" or "options & 6=0".
     */
    public ArticleCursorWrapper getArticlesCursor(int sectid, final int options, boolean select){
        final StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM ")
            .append(TABLE_ARTICLES).append(" WHERE ")
            .append(KEY_ARTICLE_SECTID).append('=').append(sectid)
            .append(" AND ")
            .append(KEY_ARTICLE_OPTIONS).append(" & ").append(options);
        if(select) sb.append('=').append(options);
        else sb.append("=0");
        sb.append(" ORDER BY ").append(KEY_ARTICLE_DATE).append(" DESC");

        return new ArticleCursorWrapper(mDB.rawQuery(sb.toString(), null));
    }

    /**
     * Selects articles dated before ts whose starred bit is clear, from one section when sectid is
     * positive and from all sections otherwise.
     */
    public ArticleCursorWrapper getAllArticlesCursor(int sectid, long ts) {
        final StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM ")
            .append(TABLE_ARTICLES).append(" WHERE ")
            .append(KEY_ARTICLE_DATE).append("<").append(ts)
            .append(" AND ")
            .append(KEY_ARTICLE_OPTIONS).append("&").append(Article.OPTION_STARRED).append("=0");
        if(sectid > 0) {
            sb.append(" AND ").append(KEY_ARTICLE_SECTID).append('=').append(sectid);
        }

        return new ArticleCursorWrapper(mDB.rawQuery(sb.toString(), null));
    }
    
    /**
     * Returns one unnamed column per article holding a "sectid-siteid" string, such as "5-101",
     * which can serve as a key across sections.
     */
    public Cursor getAllArticlesCursor() {
    	final String sql = "SELECT " + KEY_ARTICLE_SECTID + " || '-' || " + KEY_ARTICLE_SITEID + 
    			" FROM " + TABLE_ARTICLES;
    	return mDB.rawQuery(sql, null);
    }

    // SiteMessages
    public void insertMessage(SiteMessage msg) {
        mDB.insert(TABLE_MESSAGES, null, msg.getNewValues());
    }

    public void updateMessage(SiteMessage msg) {
        final String where = KEY_MSG_ID + "=?";
        final String[] args = { String.valueOf(msg.getId()) };
        mDB.update(TABLE_MESSAGES, msg.getUpdateValues(), where, args);
    }

    /**
     * Every message of the given type whose options contain all bits of flags gets options
     * replaced by newFlags as a whole, not merged. The result is true when at least one row
     * changed.
     */
    public boolean updateMessages(int type, int flags, int newFlags) {
        final ContentValues cv = new ContentValues();
        cv.put(KEY_MSG_OPTIONS, newFlags);
        final String where = String.format(Locale.US, "%s=%d AND %s & %d=%d", KEY_MSG_TYPE, type, KEY_MSG_OPTIONS, flags, flags);
        int count = mDB.update(TABLE_MESSAGES, cv, where, null);

        return count > 0;
    }

    /**
     * Runs all single-message updates in one transaction, so either all of them apply or none do.
     */
    public void updateMessages(List<SiteMessage> msgList) {
        mDB.beginTransaction();
        try {
            for (SiteMessage msg : msgList) {
                updateMessage(msg);
            }
            mDB.setTransactionSuccessful();
        } finally {
            mDB.endTransaction();
        }
    }

    public void deleteMessage(SiteMessage msg) {
        final String where = KEY_MSG_ID + "=?";
        final String[] args = { String.valueOf(msg.getId()) };
        mDB.delete(TABLE_MESSAGES, where, args);
    }

    /**
     * Removes messages of one type whose ts is at or before timestamp. ts defaults to
     * strftime('%s','now'), so for such rows the cutoff must be in seconds since the epoch.
     */
    public void deleteMessages(int type, long timestamp) {
        final String where = KEY_MSG_TS + "<=? AND " + KEY_MSG_TYPE + "=?";
        final String[] args = { String.valueOf(timestamp), String.valueOf(type) };
        mDB.delete(TABLE_MESSAGES, where, args);
    }

    // options filter
    public MessageCursorWrapper getMessagesCursor(int type, int options) {
    	String sql;
        // A positive options value needs every one of its bits set in a row; zero or less returns
        // all messages of the type. Either way the newest date comes first.
        if (options > 0) {
            sql = String.format(Locale.US, "SELECT * FROM " + TABLE_MESSAGES +
                    " WHERE %s=%d AND %s & %d=%d ORDER BY %s DESC",
                    KEY_MSG_TYPE, type, KEY_MSG_OPTIONS, options, options, KEY_MSG_DATE);
        } else {
        	sql = String.format(Locale.US, "SELECT * FROM " + TABLE_MESSAGES +
        			" WHERE %s=%d ORDER BY %s DESC", KEY_MSG_TYPE, type, KEY_MSG_DATE);
        }
    	
        return new MessageCursorWrapper(mDB.rawQuery(sql, null));
    }

    // statistics
    public static class FavoritesInfo {
        public String title;
        public int total;

        public FavoritesInfo(String title, int total) {
            this.title = title;
            this.total = total;
        }
    }

    public ArrayList<FavoritesInfo> getFavoritesCount(int favLimit) {
        final ArrayList<FavoritesInfo> favinfo = new ArrayList<FavoritesInfo>();
        // The inner query counts starred articles per sectid; joining on sectid adds the section
        // title, and only sections whose count exceeds favLimit are kept, so favLimit 0 returns
        // every section with at least one starred article.
        String sql = "SELECT " + KEY_SECTION_TITLE + ", total FROM(" +
            "SELECT " + KEY_ARTICLE_SECTID + ", " + KEY_ARTICLE_SECTNAME +
            ", count(" + KEY_ARTICLE_ID + ") AS total FROM " + TABLE_ARTICLES +
            " WHERE " + KEY_ARTICLE_OPTIONS + "&" + Article.OPTION_STARRED +
            "=" + Article.OPTION_STARRED +
            " GROUP BY " + KEY_ARTICLE_SECTID + ") AS a, " +
            TABLE_SECTIONS + " AS s WHERE a." + KEY_ARTICLE_SECTID +
            "=s." + KEY_SECTION_SECTID + " AND total>" + favLimit;

        final Cursor cursor = mDB.rawQuery(sql, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    // Column 0 is the section title and column 1 the count, in the order of the
                    // outer SELECT.
                    FavoritesInfo info = new FavoritesInfo(cursor.getString(0), cursor.getInt(1));
                    favinfo.add(info);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return favinfo;
    }

    /**
     * Comments are looked up by section_id and article_id, where article_id holds the article's
     * site id, not its row _id.
     */
    public CommentsCursorWrapper getCommentsCursor(Article article) {
        String where = KEY_COMMENTS_SECTID + "=? AND " + KEY_COMMENTS_ARTICLEID + "=?";
        String[] args = {String.valueOf(article.getSectionId()), String.valueOf(article.getSiteId())};
        return new CommentsCursorWrapper(
            mDB.query(TABLE_COMMENTS, null, where, args, null, null, "date DESC"));
    }

    public void addComment(ArticleComment comment) {
        mDB.insert(TABLE_COMMENTS, null, comment.getNewValues());
    }

    /**
     * The where clause uses the shared name "siteid", which is also the comments table's site id
     * column. The result is true when at least one comment row was updated.
     */
    public boolean updateComment(ArticleComment comment) {
        final String where = KEY_COMMENTS_SECTID + "=? AND " + KEY_ARTICLE_SITEID + "=?";
        final String[] args = {String.valueOf(comment.getSectionId()), String.valueOf(comment.getSiteId())};
        final int count = mDB.update(TABLE_COMMENTS, comment.getUpdateValues(), where, args);

        return count > 0;
    }

    /**
     * Deletes the article's comments by the same key pair getCommentsCursor uses, without touching
     * the article row.
     */
    public void deleteComments(Article article) {
        final String where = KEY_COMMENTS_SECTID + "=? AND " + KEY_COMMENTS_ARTICLEID + "=?";
        final String[] args = {String.valueOf(article.getSectionId()), String.valueOf(article.getSiteId())};
        mDB.delete(TABLE_COMMENTS, where, args);
    }

    /**
     * Holds on to the context because both insertValues and the version-16 upgrade need it after
     * construction.
     */
    private static class DBOpenHelper extends SQLiteOpenHelper {
        private final Context mContext;

        public DBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
            this.mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SECTIONS_CREATE);
            db.execSQL(ARTICLES_CREATE);
            db.execSQL(CATEGORIES_CREATE);
            db.execSQL(MESSAGES_CREATE);
            db.execSQL(FORUMS_CREATE);
            db.execSQL(TOPICS_CREATE);
            db.execSQL(COMMENTS_CREATE);
            db.execSQL(DOWNLOADS_CREATE);
            insertValues(db, R.raw.db_initial_values);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Cases have no break, so an upgrade starts at the old version's case and runs each
            // later step in order until the break after case 16. From version 7, for example,
            // FORUMS is dropped and recreated, SECTIONS is rebuilt, and the steps through 16
            // follow.
            switch (oldVersion) {
                case 1:
                    db.execSQL("ALTER TABLE articles ADD COLUMN load_ts long default 0");
                case 2:
                    db.execSQL("DROP TABLE IF EXISTS MESSAGES");
                    db.execSQL(MESSAGES_CREATE);
                // When the chain starts at 1 or 2, MESSAGES was just recreated with extra_id, so
                // the ALTER here is needed only when it starts at 3.
                case 3:
                    // Versions 1 and 2 have just created MESSAGES with extra_id.
                    if (oldVersion == 3) {
                        db.execSQL("ALTER TABLE messages ADD COLUMN extra_id integer default 0");
                    }
                case 4:
                    // The next case drops and recreates FORUMS again, so a start at 4 ends up with
                    // a fresh, empty forums table either way.
                    db.execSQL(FORUMS_CREATE);
                case 5:
                    db.execSQL("DROP TABLE IF EXISTS FORUMS");
                    db.execSQL(FORUMS_CREATE);
                case 6:
                case 7:
                case 8:
                    db.execSQL("DROP TABLE IF EXISTS FORUMS");
                    db.execSQL(FORUMS_CREATE);
                case 9:
                    db.execSQL("DROP TABLE IF EXISTS SECTIONS");
                    db.execSQL(SECTIONS_CREATE);
                    // SECTIONS is rebuilt from scratch here, so any section settings saved before
                    // this step are replaced by the resource's rows.
                    insertValues(db, R.raw.db_initial_values);
                case 10:
                    insertValues(db, R.raw.db_values_v11);
                case 11:
                    db.execSQL(TOPICS_CREATE);
                case 12:
                    db.execSQL(COMMENTS_CREATE);
                    db.execSQL("ALTER TABLE articles ADD COLUMN comments integer default 0");
                    db.execSQL("ALTER TABLE articles ADD COLUMN comments_ts long default 0");
                case 13:
                    db.execSQL("ALTER TABLE articles ADD COLUMN file text");
                    db.execSQL("ALTER TABLE articles ADD COLUMN file_size text");
                case 14:
                    db.execSQL(DOWNLOADS_CREATE);
                case 15:
                    db.execSQL("UPDATE sections SET section='books' WHERE section='book'");
                case 16:
                    db.execSQL(CATEGORIES_CREATE);
                    // deleting old table
                    try {
                        final String sql = "SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?";
                        final Cursor cursor = db.rawQuery(sql, new String[] {"table", "CATEGORIES"});
                        if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
                            db.execSQL("DROP TABLE IF EXISTS CATEGORIES");
                            Commands.startService(mContext, ServiceCommand.UPDATE_CATEGORIES, null);
                        }
                        cursor.close();
                    } catch (Throwable e) {
                        // ignore
                    }
                    // Chains that start at version 16 or below stop here and do not reach the full
                    // rebuild below.
                    break;
                // Starting from 17 or 18, the chain falls through into the default case.
                case 17:
                    db.execSQL("DELETE FROM sections WHERE sectid = 2");
                    db.execSQL("DELETE FROM sections WHERE sectid = 7");
                    db.execSQL("DELETE FROM sections WHERE sectid = 12");
                    db.execSQL("DELETE FROM sections WHERE sectid = 15");
                    db.execSQL("DELETE FROM sections WHERE sectid = 16");
                case 18:
                    db.execSQL("DELETE FROM sections WHERE sectid = 3");
                    db.execSQL("DELETE FROM sections WHERE sectid = 4");
                    db.execSQL("DELETE FROM sections WHERE sectid = 8");
                // The default case drops every table and rebuilds the schema through onCreate, so
                // all stored articles, messages, comments and downloads are lost on this path.
                default:
                    db.execSQL("DROP TABLE IF EXISTS SECTIONS");
                    db.execSQL("DROP TABLE IF EXISTS ARTICLES");
                    db.execSQL("DROP TABLE IF EXISTS CATEGORIES_2");
                    db.execSQL("DROP TABLE IF EXISTS MESSAGES");
                    db.execSQL("DROP TABLE IF EXISTS FORUMS");
                    db.execSQL("DROP TABLE IF EXISTS TOPICS");
                    db.execSQL("DROP TABLE IF EXISTS COMMENTS");
                    db.execSQL("DROP TABLE IF EXISTS DOWNLOADS");
                    // Create a new one.
                    onCreate(db);
                    break;
            }
        }

        /**
         * Failures while reading or inserting are printed and not rethrown, so creation or upgrade
         * goes on even when the starting rows are missing.
         */
        private void insertValues(SQLiteDatabase db, int resId) {
            final InputStream inputStream = mContext.getResources().openRawResource(resId);

            try {
                final XmlDatabaseHelper helper = new XmlDatabaseHelper();
                helper.insertValues(inputStream, db);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Kept inside the helper and written with literal column names; they must match the outer
         * KEY_SECTION_* strings and the order of SectionCursorWrapper's projection.
         */
        private static final String SECTIONS_CREATE = "CREATE TABLE IF NOT EXISTS SECTIONS (" +
                "_id integer primary key autoincrement, " +
                "sectid integer not null, " +
                "title text not null, " +
                "exclude text, " +
                "icon text not null, " +
                "options integer default 0, " +
                "section text not null);";

        /**
         * The last five columns appear in the same order that the version 1, 12 and 13 upgrades
         * append them, so fresh and upgraded tables share one column layout.
         */
        private static final String ARTICLES_CREATE = "CREATE TABLE IF NOT EXISTS ARTICLES (" +
                "_id integer primary key autoincrement, " +
                "siteid integer not null, " +
                "sectid integer not null, " +
                "sectname text not null, " +
                "catid integer not null, " +
                "catname text not null, " +
                "title text, " +
                "date long default 0, " +
                "author text, " +
                "options integer default 0, " +
                "load_ts long default 0, " +
                "comments integer default 0, " +
                "comments_ts long default 0, " +
                "file text, " +
                "file_size text);";

        // title - category name
        private static final String CATEGORIES_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_CATEGORIES + " (" +
                KEY_CATEGORY_SECTID + " integer not null, " + // section id
                KEY_CATEGORY_CID + " integer not null, " + // category id
                KEY_CATEGORY_TITLE + " text not null, " +
                KEY_CATEGORY_OPTIONS + " integer default 0," +
                KEY_CATEGORY_NUMBER + " integer default 0" +
                ");";

        /**
         * ts defaults to the current time in Unix seconds, which is the unit deleteMessages
         * compares against.
         */
        private static final String MESSAGES_CREATE = "CREATE TABLE IF NOT EXISTS MESSAGES (" +
                "_id integer primary key autoincrement, " +
                "siteid integer, " +
                "date long default 0, " +
                "author text, " +
                "text text, " +
                "options integer default 0, " +
                "ts long default(strftime('%s','now')), " +
                "type integer not null, " +
                "extra_id integer default 0" +
                ");";

        /**
         * Created fresh here and by the version-14 upgrade; the only column with a default is
         * date, which defaults to 0.
         */
        private static final String DOWNLOADS_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_DOWNLOADS + " (" +
                KEY_DOWNLOADS_ID + " integer primary key autoincrement, " +
                KEY_DOWNLOADS_PATH + " text not null, " +
                KEY_DOWNLOADS_STATUS + " text not null, " +
                KEY_DOWNLOADS_DATE + " long default 0, " +
                KEY_DOWNLOADS_MESSAGE + " text" +
                ");";
    }
}

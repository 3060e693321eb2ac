package ua.cv.westward.dvoffline.forum.list;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.Locale;

import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.forum.ForumCategory;
import ua.cv.westward.dvoffline.types.AbstractCursorLoader;

/**
 * Forums cursor loader.
 * <p/>
 * It loads data from database table 'forums'. It is possible to hide some
 * parent categories. It means that children of hidden category will not be
 * selected by this loader. Implementation takes into account bit #1 of field
 * 'options'. If the bit is set, loader will skip corresponding entry, so
 * none of children will be selected. This loader can set/clear the bit
 * following the command passed within arguments.
 */
public class ForumCursorLoader extends AbstractCursorLoader {

    /**
     * Only queries. Any unknown or missing command, read as 0 by getChar, behaves the same way.
     */
    public static final char CMD_LOAD = 'L';

    /**
     * Sets the hidden bit on the ids in TAG_CATEGORIES, then queries.
     */
    public static final char CMD_HIDE_LOAD = 'H';

    /**
     * Clears the hidden bit on every category, then queries.
     */
    public static final char CMD_SHOW_LOAD = 'S';

    public static final String TAG_COMMAND = "Cmd";

    public static final String TAG_PARENT_ID = "ParentId";

    public static final String TAG_CATEGORIES = "CatIds";

    private final Bundle mArgs;

    public ForumCursorLoader(Context context, Bundle args) {
        super(context);
        mArgs = args;
    }

    @Override
    protected Cursor buildCursor() {
        final SQLiteDatabase db = DBAdapter.getInstance(getContext()).getDatabase();

        // Updates run in buildCursor, on the loader's thread, so the following query already sees
        // them.
        switch (mArgs.getChar(TAG_COMMAND)) {

            case CMD_HIDE_LOAD: {

                // The array must be present for CMD_HIDE_LOAD. A null array throws here.
                final int[] categories = mArgs.getIntArray(TAG_CATEGORIES);
                for (final int catId : categories) {
                    updateCategory(db, catId, ForumCategory.OPTION_HIDE, true);
                }

            }
            break;

            case CMD_SHOW_LOAD: {

                // Clears bit 1 across the whole table, not only under the current parent.
                updateCategories(db, ForumCategory.OPTION_HIDE, false);

            }
            break;

        }

        // -1 is the root level, the same default ForumListFragment uses.
        return getCursor(db, mArgs.getInt(TAG_PARENT_ID, -1));
    }

    private void updateCategory(SQLiteDatabase db, int catId, int flag,
                                boolean value) {
        String query;
        if (value) {
            // Only ints are formatted. Locale.US keeps the digits ASCII on any device locale.
            query = "UPDATE forums SET options=options | %d WHERE _id=%d";
            query = String.format(Locale.US, query, flag, catId);
        } else {
            query = "UPDATE forums SET options=options & ~%d WHERE _id=%d";
            query = String.format(Locale.US, query, flag, catId);
        }
        db.execSQL(query);
    }

    private void updateCategories(SQLiteDatabase db, int flag, boolean value) {
        String query;
        if (value) {
            query = "UPDATE forums SET options=options | %d";
            query = String.format(Locale.US, query, flag);
        } else {
            query = "UPDATE forums SET options=options & ~%d";
            query = String.format(Locale.US, query, flag);
        }
        db.execSQL(query);
    }

    private Cursor getCursor(SQLiteDatabase db, int parentId) {
        // options&1 is evaluated before =, so rows with bit 1 set are excluded.
        final String query = "SELECT * FROM forums WHERE parent=%d AND options&1=0 " +
                "ORDER BY position";
        return db.rawQuery(String.format(Locale.US, query, parentId), null);
    }
}

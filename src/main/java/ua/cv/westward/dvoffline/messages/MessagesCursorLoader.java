/*
 * Loads a cursor over stored messages of one type, filtered by an options mask, through the shared
 * database adapter.
 */
package ua.cv.westward.dvoffline.messages;

import android.content.Context;
import android.database.Cursor;

import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.types.AbstractCursorLoader;

public class MessagesCursorLoader extends AbstractCursorLoader {
	private int mType;
	private int mOptions;

	public MessagesCursorLoader(Context context, int type, int options) {
		super(context);
		
		mType = type;
		mOptions = options;
	}

	@Override
	protected Cursor buildCursor() {
		// Called by the base loader class to produce the cursor.
		DBAdapter dba = DBAdapter.getInstance(getContext());
		return dba.getMessagesCursor(mType, mOptions);
	}
}

/*
 * Shows one type of message rows from the database as a plain list, and marks them read once they
 * have been shown. onCreate reads the type, builds the list and its adapter, and starts loader 0.
 * The loader's cursor goes to MessagesAdapter, which turns each row into a NewsMessage shown in a
 * MessageView. Every finished load also starts a MarkReadTask in the background. That task clears
 * the unread option for the whole type through DBAdapter, and asks CountersInformer to recount
 * when anything changed.
 */
package ua.cv.westward.dvoffline.messages.news;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.informer.TaskEvent;
import ua.cv.westward.dvoffline.informer.counter.CountersInformer;
import ua.cv.westward.dvoffline.messages.MessagesCursorLoader;
import ua.cv.westward.dvoffline.messages.NewsMessage;
import ua.cv.westward.dvoffline.messages.SiteMessage;
import ua.cv.westward.dvoffline.types.MessageView;
import ua.cv.westward.dvoffline.utils.UiUtils;

/**
 * List of the MESSAGES rows of type extra "Type" (2 = site news, 1 = event log), newest first,
 * under the title in extra "Title". Without extras it shows the news. Shown rows are marked read.
 */
public class NewsViewerActivity extends SherlockFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * The message type is read once from the intent, and both the loader and every MarkReadTask
	 * use it, so it must be set before initLoader runs.
	 */
	private int mType;
	private MessagesAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a "Type" extra, the list falls back to SiteMessage.TYPE_NEWS.
		mType = getIntent().getIntExtra("Type", SiteMessage.TYPE_NEWS);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(0xff212121));
		actionBar.setDisplayHomeAsUpEnabled(true);
		// The "Title" extra is a string resource id, not text; a missing extra gives
		// R.string.news_title.
		actionBar.setTitle(getIntent().getIntExtra("Title", R.string.news_title));

		ListView listView = new ListView(this);
		mAdapter = new MessagesAdapter(this);
		listView.setAdapter(mAdapter);
		setContentView(listView);

		// Id 0 is the only loader of this activity; on re-creation initLoader reuses the existing
		// loader and its cursor instead of querying again.
		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		// The up arrow in the action bar only closes this screen.
		case android.R.id.home:
			finish();
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		// options 0: every row of the type
		return new MessagesCursorLoader(this, mType, SiteMessage.OPTION_NO_FLAGS);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// changeCursor swaps in the new cursor and closes the one it replaces.
		mAdapter.changeCursor(cursor);
		// Marking runs after every delivery, including a cursor delivered again on restart, so
		// rows that arrived since the last load are cleared too. The activity is passed only to
		// reach the application context.
		new MarkReadTask(this, mType).execute();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The adapter lets go of the cursor before the loader closes it, so the list never reads a
		// closed cursor.
		mAdapter.changeCursor(null);
	}

	/**
	 * One MessageView per row: the message date, then its text.
	 */
	static class MessagesAdapter extends CursorAdapter {

		public MessagesAdapter(Context context) {
			// The adapter starts with no cursor and with flags 0, so it neither requeries nor
			// observes by itself; data arrives only through changeCursor.
			super(context, null, 0);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The cursor must be a DBAdapter.MessageCursorWrapper, as MessagesCursorLoader gives.
			final NewsMessage msg = new NewsMessage((DBAdapter.MessageCursorWrapper) cursor);
			((MessageView) view).setMessage(UiUtils.formatDate(context, msg.getDate()) + "\n" + msg.getText());
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The ListView recycles these views, so bindView must overwrite the whole text each
			// time.
			return new MessageView(context);
		}
	}

	/**
	 * Clears the unread option of every row of the type; when any row changed, the counters and
	 * the event menu item are recounted.
	 */
	static class MarkReadTask extends AsyncTask<Void, Void, Void> {
		private final Context mContext;
		private final int mType;

		public MarkReadTask(Context context, int type) {
			// Application context, so the background task holds no reference to the activity.
			mContext = context.getApplicationContext();
			mType = type;
		}

		@Override
		protected Void doInBackground(Void... params) {
			final DBAdapter dba = DBAdapter.getInstance(mContext);
			// The recount happens only when updateMessages reports a change, so opening a list
			// with nothing unread costs one database update and no counter work.
			if (dba.updateMessages(mType, SiteMessage.OPTION_UNREAD_MESSAGE, SiteMessage.OPTION_NO_FLAGS)) {
				// ERROR would be taken for a new error; UPDATE_NEWS only brings the recount.
				CountersInformer.getInstance(mContext).updateCounter(TaskEvent.UPDATE_NEWS);
			}
			return null;
		}
	}
}

/*
 * Shows the comments of one article in a pull-to-refresh list. onCreate reads the article from the
 * intent extras and passes the same extras to loader 0, whose CommentsCursorLoader reads the
 * article from them again. The finished cursor is swapped into the CommentsCursorAdapter, and a
 * null or empty result shows the empty view instead.
 */
package ua.cv.westward.dvoffline.articles.comments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.types.Article;

public class CommentsListActivity extends SherlockFragmentActivity 
	implements LoaderManager.LoaderCallbacks<Cursor> {
	
	public static final String TAG_ARTICLE = "Article";

	private PullToRefreshListView mPullToRefreshView;
	
	private View mEmptyView;
	
	private CommentsCursorAdapter mAdapter;

	private Article mArticle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.comments_list_activity);
		
		mPullToRefreshView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		mEmptyView = findViewById(R.id.empty_view);

		// get args
		Intent intent = getIntent();
		Bundle args = intent.getExtras();
		// The extras must carry an Article under TAG_ARTICLE, the same key CommentsCursorLoader
		// reads.
		mArticle = args.getParcelable(TAG_ARTICLE);

		// The adapter starts with no cursor, and rows appear only once onLoadFinished supplies
		// one.
		mAdapter = new CommentsCursorAdapter(this, null);
		mPullToRefreshView.setAdapter(mAdapter);

		getSupportLoaderManager().initLoader(0, args, this);
	}

	/* LoaderCallbacks */

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		return new CommentsCursorLoader(this, args);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cur) {
		if (cur != null && cur.getCount() > 0) {
			mAdapter.changeCursor(cur);
		} else {
			mAdapter.changeCursor(null);
			// The empty view is attached only after a load returns nothing, so it does not appear
			// while the first load is still running.
			mPullToRefreshView.setEmptyView(mEmptyView);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor so the adapter no longer refers to data the loader is releasing.
		mAdapter.changeCursor(null);
	}
}

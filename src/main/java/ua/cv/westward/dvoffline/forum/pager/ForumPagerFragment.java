/*
 * Hosts the forum pager and handles its pages' callbacks. Choosing a forum pushes the adapter's
 * old base category onto a back stack before installing the new one, and goBack pops it again
 * while the Categories page is shown. Both report the category to the host activity. Choosing a
 * topic opens the posts screen and then records the visit time in the database on a background
 * task. A topic whose record id is -1 gets a new row inserted; otherwise the stored row's
 * last_visit is updated.
 */
package ua.cv.westward.dvoffline.forum.pager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Locale;
import java.util.Stack;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.forum.ForumCategory;
import ua.cv.westward.dvoffline.forum.ForumPage;
import ua.cv.westward.dvoffline.forum.ForumPostsActivity;
import ua.cv.westward.dvoffline.forum.ForumTopic;
import ua.cv.westward.dvoffline.forum.list.ForumListFragment;
import ua.cv.westward.dvoffline.forum.topics.TopicsListFragment;
import ua.cv.westward.dvoffline.types.Reloadable;
import ua.cv.westward.dvoffline.ui.CustomViewPager;
import ua.cv.westward.dvoffline.utils.Commands;
import ua.cv.westward.dvoffline.utils.Utils;

public class ForumPagerFragment extends Fragment implements
		ForumListFragment.Callbacks, TopicsListFragment.Callbacks {

	/**
	 * These no-op callbacks are in place while no activity is attached, so callbacks fired then
	 * are dropped.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onTopicSelected() {

		}

		@Override
		public void onForumSelected(ForumCategory category) {

		}
	};

	public interface Callbacks {
		void onTopicSelected();

		void onForumSelected(ForumCategory forumCategory);
	}

	private CustomViewPager mPager;
	/**
	 * Holds earlier base categories, most recent on top. Only onForumSelected pushes and only
	 * goBack pops.
	 */
	private final Stack<ForumCategory> mBackStack = new Stack<ForumCategory>();
	private Callbacks mCallbacks = sDummyCallbacks;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The host activity must implement Callbacks; any other activity fails at attach time.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		mCallbacks = sDummyCallbacks;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.forums_pager, container, false);
		mPager = (CustomViewPager) v.findViewById(R.id.pager);
		mPager.setPageMargin(Utils.convertDip2Pixels(getActivity(), 8));
		// The adapter takes this fragment as owner: its fragment manager holds the pages, and each
		// page gets this fragment as its target.
		mPager.setAdapter(new ForumPagerAdapter(this));
		return v;
	}

	@Override
	public void onForumSelected(ForumCategory category) {
		ForumPagerAdapter adapter = (ForumPagerAdapter) mPager.getAdapter();
		// The old base is saved before setBaseCategory replaces it, so goBack can restore it.
		mBackStack.push(adapter.getBaseCategory());
		adapter.setBaseCategory(category);
		mCallbacks.onForumSelected(category);
		// The visit time is written off the main thread. The task keeps the application context
		// rather than the activity.
		new UpdateLastVisitTask(getActivity()).execute(Query.FORUMS,
				category.getRecordId());
	}

	@Override
	public void onReloadRequested() {
		reloadCurrentPage();
	}

	@Override
	public void onTopicSelected(ForumTopic topic) {
		Intent i = new Intent(getActivity(), ForumPostsActivity.class);
		i.putExtra("Forum.Topic", topic);
		startActivity(i);
		// A record id of -1 marks a topic with no stored row, so its values are inserted instead
		// of updated.
		if (topic.getRecordId() == -1) {
			new InsertLastVisitTask(getActivity()).execute(topic);
		} else {
			new UpdateLastVisitTask(getActivity()).execute(Query.TOPICS,
					topic.getRecordId());
		}
	}

	public boolean canGoBack() {
		// Going back applies only on the Categories page and only when a category was saved.
		return getCurrentPage() == ForumPage.Categories && !mBackStack.empty();
	}

	public void goBack() {
		ForumPagerAdapter adapter = (ForumPagerAdapter) mPager.getAdapter();
		ForumPage currentPage = adapter.getPage(mPager.getCurrentItem());
		if (currentPage == ForumPage.Categories && !mBackStack.empty()) {
			ForumCategory category = mBackStack.pop();
			adapter.setBaseCategory(category);
			mCallbacks.onForumSelected(category);
		}
	}

	public ForumPage getCurrentPage() {
		ForumPagerAdapter adapter = (ForumPagerAdapter) mPager.getAdapter();
		return adapter.getPage(mPager.getCurrentItem());
	}

	public void reloadCurrentPage() {
		ForumPagerAdapter adapter = (ForumPagerAdapter) mPager.getAdapter();
		Fragment ft = adapter.getCurrentFragment();
		// A forum list is reloaded through Commands and a topic list through its own reload. Any
		// other fragment, or none, is left alone.
		if (ft instanceof ForumListFragment) {
			Commands.reloadForums(getActivity());
		} else if (ft instanceof TopicsListFragment) {
			((Reloadable) ft).reload();
		}
	}

	private class InsertLastVisitTask extends
			AsyncTask<ForumTopic, Void, Void> {

		private Context mAppContext;

		public InsertLastVisitTask(Context context) {
			mAppContext = context.getApplicationContext();
		}

		@Override
		protected Void doInBackground(ForumTopic... params) {
			DBAdapter dba = DBAdapter.getInstance(mAppContext);
			SQLiteDatabase db = dba.getDatabase();

			db.insert("TOPICS", null, params[0].getValues());

			return null;
		}
	}

	/**
	 * SQL templates that take the visit time in milliseconds and a record id; UpdateLastVisitTask
	 * fills them in.
	 */
	private enum Query {
		FORUMS("UPDATE forums SET last_visit=%d WHERE _id=%d"), TOPICS(
				"UPDATE topics SET last_visit=%d WHERE _id=%d");

		private final String mQuery;

		private Query(String query) {
			mQuery = query;
		}

		public String get() {
			return mQuery;
		}
	}

	private class UpdateLastVisitTask extends AsyncTask<Object, Void, Void> {

		private Context mAppContext;

		public UpdateLastVisitTask(Context context) {
			mAppContext = context.getApplicationContext();
		}

		@Override
		protected Void doInBackground(Object... params) {
			// Parameters are positional: params[0] is the Query and params[1] a boxed int record
			// id. Other types fail these casts.
			Query query = (Query) params[0];
			int recordId = (Integer) params[1];

			DBAdapter dba = DBAdapter.getInstance(mAppContext);
			SQLiteDatabase db = dba.getDatabase();

			// Locale.US keeps the numbers as plain ASCII digits. For example, TOPICS with time
			// 1000 and id 7 gives UPDATE topics SET last_visit=1000 WHERE _id=7.
			String sql = String.format(Locale.US, query.get(),
					System.currentTimeMillis(), recordId);
			db.execSQL(sql);

			return null;
		}
	}

}

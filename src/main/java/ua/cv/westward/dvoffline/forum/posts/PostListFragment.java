/*
 * Shows a topic's posts in batches of 20 and lets the user page through them, reply, open the
 * topic in a browser or copy its link. The offset of the shown batch is kept in mCurrentPage.
 * loadPage updates it and asks the PostAsyncLoader for that batch. onLoadFinished then fills the
 * adapter, scrolls, and reports the shown range and the topic's post count to the host activity.
 * When mMoveToEndRequested is set, a resume jumps to the last batch and the next filled load
 * scrolls to its last post. updateTopic sets that flag again for a new topic.
 */
package ua.cv.westward.dvoffline.forum.posts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;
import java.util.Locale;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.forum.ForumPost;
import ua.cv.westward.dvoffline.forum.ForumTopic;
import ua.cv.westward.dvoffline.informer.TaskEvent;
import ua.cv.westward.dvoffline.utils.UiUtils;
import ua.cv.westward.dvoffline.utils.Utils;

public class PostListFragment extends SherlockListFragment implements
		LoaderManager.LoaderCallbacks<List<ForumPost>> {

	public static interface Callback {
		void onReplySelected();

		void onPageSelected(int startIndex, int lastIndex, int postCount);
	}

	/**
	 * This no-op callback is installed on detach, so calls made afterwards go nowhere.
	 */
	private static Callback sDummyCallback = new Callback() {
		@Override
		public void onReplySelected() {
		}

		@Override
		public void onPageSelected(int startIndex, int lastIndex, int postCount) {
		}
	};

	private Callback mCallback;
	private ForumTopic mForumTopic;
	private PostAsyncLoader mLoader;
	/**
	 * An offset of the first shown post, not a page number; navigation moves it in steps of 20.
	 */
	private int mCurrentPage;
	private View mEmptyView;
	/**
	 * Stays true until the first non-empty batch arrives after creation or updateTopic. That batch
	 * scrolls to its last row, and later resumes no longer jump to the last batch.
	 */
	private boolean mMoveToEndRequested = true;

	public static PostListFragment newInstance(ForumTopic topic) {
		PostListFragment ft = new PostListFragment();
		Bundle args = new Bundle();
		args.putParcelable("Forum.Topic", topic);
		ft.setArguments(args);
		return ft;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (!(activity instanceof Callback)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks");
		}

		mCallback = (Callback) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		mCallback = sDummyCallback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		mForumTopic = getArguments().getParcelable("Forum.Topic");
		// The offset of the shown batch outlives a configuration change, as the loader and its
		// posts do.
		if (savedInstanceState != null) {
			mCurrentPage = savedInstanceState.getInt("Forum.Page");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Forum.Page", mCurrentPage);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.posts_list_fragment, container,
				false);
		mEmptyView = v.findViewById(R.id.empty_view);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setListAdapter(new PostListAdapter(getActivity()));

		// A loader kept over a configuration change is handed back without onCreateLoader.
		mLoader = (PostAsyncLoader) getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// mLoader is already set here, by initLoader in onActivityCreated.
		if (mMoveToEndRequested) {
			// goLastPage loads only when the offset differs from the last batch's. With under 20
			// posts the last offset is 0, and the initial load started by the loader itself fills
			// the list.
			goLastPage();
		}
	}

	@Override
	public Loader<List<ForumPost>> onCreateLoader(int loaderId, Bundle args) {
		mLoader = new PostAsyncLoader(getActivity(), mForumTopic.getThemeId());
		return mLoader;
	}

	@Override
	public void onLoadFinished(Loader<List<ForumPost>> loader,
			List<ForumPost> posts) {

		PostListAdapter adapter = (PostListAdapter) getListAdapter();

		// A null or empty result clears the list, shows the empty view and reports a zero range.
		if (posts != null && posts.size() > 0) {
			adapter.setData(posts, mCurrentPage);
			if (mMoveToEndRequested) {
				mMoveToEndRequested = false;
				// This is the first filled batch after a move to the end, so it shows its last
				// post; later batches start at the top.
				setSelection(getListAdapter().getCount() - 1);
			} else {
				setSelection(0);
			}
			int start = mCurrentPage;
			// For offset 40 with 7 posts, the range reported is 40 to 47.
			int end = mCurrentPage + posts.size();
			mCallback.onPageSelected(start, end, mForumTopic.getPostsCount());
		} else {
			adapter.setData(null, 0);
			getListView().setEmptyView(mEmptyView);
			mCallback.onPageSelected(0, 0, 0);
		}
	}

	@Override
	public void onLoaderReset(Loader<List<ForumPost>> loader) {
		PostListAdapter adapter = (PostListAdapter) getListAdapter();
		// Clears the rows so the list holds no posts from a loader that is gone.
		adapter.setData(null, 0);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.post_list_fragment, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_go_first:
			goFirstPage();
			return true;
		case R.id.menu_go_previous:
			goPreviousPage();
			return true;
		case R.id.menu_go_next:
			goNextPage();
			return true;
		case R.id.menu_go_end:
			goLastPage();
			return true;

		case R.id.menu_reply:
			// Reply is offered only while OPTION_CLOSED of the topic is unset. Otherwise a toast is
			// shown.
			if (!mForumTopic.getOption(ForumTopic.OPTION_CLOSED)) {
				mCallback.onReplySelected();
			} else {
				UiUtils.showToast(getActivity(), R.string.forum_topic_closed);
			}
			return true;
		case R.id.menu_open_browser:
			openTopicInBrowser();
			return true;
		case R.id.menu_copy_link:
			copyTopicURL();
			return true;
		case R.id.menu_copy_bbcode:
			copyTopicBBCodeURL();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void updateTopic(ForumTopic newTopic) {
		mForumTopic = newTopic;
		mMoveToEndRequested = true;
		// The list starts over as on creation, so that the last page is loaded anew, with the new
		// post, even when it is the page shown.
		mCurrentPage = 0;
		getLoaderManager().destroyLoader(0);
	}

	@SuppressWarnings("deprecation")
	private void copyTopicBBCodeURL() {
		if (isAdded()) {
			String topicUrl = getTopicUrl();
			ClipboardManager clipboard = (ClipboardManager) getActivity()
					.getSystemService(Context.CLIPBOARD_SERVICE);
			// The link is wrapped in a BBCode URL tag with fixed link text.
			clipboard.setText("[URL=" + topicUrl + "]здесь[/URL]");
		}
	}

	@SuppressWarnings("deprecation")
	private void copyTopicURL() {
		if (isAdded()) {
			ClipboardManager clipboard = (ClipboardManager) getActivity()
					.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(getTopicUrl());
		}
	}

	private void goFirstPage() {
		// Each move checks its guard first, so no load starts when the move does not apply.
		if (mCurrentPage > 0) {
			loadPage(0);
		}
	}

	private void goPreviousPage() {
		if (mCurrentPage > 0) {
			// Steps back one batch; from offset 20 this gives 0.
			loadPage(mCurrentPage - 20);
		}
	}

	private void goNextPage() {
		// Moves on up to the last page, which starts at posts / 20 * 20 as in goLastPage: offset 20
		// with 40 posts goes on to 40.
		if (mCurrentPage + 20 <= mForumTopic.getPostsCount()) {
			loadPage(mCurrentPage + 20);
		}
	}

	private void goLastPage() {
		// Integer division rounds down to a multiple of 20, so 45 posts give 40.
		int lastPage = mForumTopic.getPostsCount() / 20
				* 20;
		if (mCurrentPage != lastPage) {
			loadPage(lastPage);
		}
	}

	private String getTopicUrl() {
		// Locale.US keeps the ids and offset in ASCII digits. The current offset is included, so
		// the link points at the shown batch.
		return String.format(Locale.US,
				"https://m.dimonvideo.ru/forum/topic_%d/%d/%d",
				mForumTopic.getThemeId(), mForumTopic.getForumId(),
				mCurrentPage);
	}

	private void loadPage(int pageNum) {
		// Before onActivityCreated sets the loader, a request is dropped and the offset is left
		// unchanged.
		if (mLoader != null) {
			mCurrentPage = pageNum;
			mLoader.loadPage(pageNum);
		}
	}

	private void openTopicInBrowser() {
		if (isAdded()) {
			try {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri
						.parse(getTopicUrl()));
				startActivity(i);
			} catch (Exception e) {
				// A failure to start a viewer, such as no app that handles the link, is broadcast
				// as an ERROR TaskEvent instead of being thrown.
				sendBroadcastMessage(TaskEvent.ERROR, Utils.buildErrorMessage(
						getClass().getSimpleName(), false, e));
			}
		}
	}

	protected void sendBroadcastMessage(TaskEvent event, String msg) {
		// A local broadcast with action TaskEvent, carrying the event's name and the message as
		// extras.
		Intent i = new Intent("TaskEvent");
		i.putExtra("Event", event.name());
		i.putExtra("Message", msg);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
	}
}

/*
 * Shows one section's article headlines in a pull-to-refresh list fed by a cursor loader, and
 * passes clicks, long-press action mode, data changes and reload requests to the host activity
 * through HeadlinesEventListener. Each fetch or change (reload, toggle one article's flag, mark or
 * unstar all) is built as a command Bundle that restarts the loader keyed by the section id. While
 * started, it observes SectionUpdateInformer. A START for its own section inserts a progress bar
 * above the list, PROGRESS updates it, and FINISH removes it and reloads. The section comes from
 * the arguments in onCreate, which must run before onCreateView.
 */
package ua.cv.westward.dvoffline.sections;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Observable;
import java.util.Observer;

import ua.cv.westward.dvoffline.Preferences;
import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.helper.SectionDownloader;
import ua.cv.westward.dvoffline.informer.SectionUpdateInformer;
import ua.cv.westward.dvoffline.service.WorkerService;
import ua.cv.westward.dvoffline.types.Article;
import ua.cv.westward.dvoffline.types.ArticlesViewOptions;
import ua.cv.westward.dvoffline.types.Section;
import ua.cv.westward.dvoffline.ui.ProgressView;
import ua.cv.westward.dvoffline.utils.Utils;

public class HeadlinesListFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>, PullToRefreshBase.OnRefreshListener<ListView> {

	/**
	 * Implemented by the host activity; onAttach casts the activity to it and throws if it does
	 * not implement it.
	 */
	public interface HeadlinesEventListener {
		void onHeadlinesClick(Section section, int position);
		void onHeadlinesActionMode(boolean entered);
		void onHeadlinesDataChanged();
		void onReloadRequested();
	}

	/**
	 * Argument key under which newInstance stores the Section parcelable that onCreate reads back.
	 */
	private static final String TAG_SECTION = "SECTION";

	/**
	 * Obtained in onStart and used in onStop to unregister, so onStop relies on onStart having run
	 * first.
	 */
	private SectionUpdateInformer mSectionUpdateInformer;
	private Section mSection;
	private HeadlinesEventListener mCallbacks;

	private HeadlinesCursorAdapter mListAdapter;
	private PullToRefreshListView mPullToRefreshView;
	private TextView mEmptyView;
	private ViewGroup mListHolder;

	/**
	 * Read once in onCreate from Preferences, handed to the adapter, and checked for the new-first
	 * ordering flag.
	 */
	private ArticlesViewOptions mViewOptions;
	/**
	 * Non-null only between a START event for this section and onUpdateEnd; PROGRESS events are
	 * ignored while it is null.
	 */
	private ProgressView mProgressView = null;
	
	/**
	 * Non-null while the contextual action mode is active; it turns item taps from opening an
	 * article into toggling its read flag, and blocks a second long-press start.
	 */
	private ActionMode mActionMode;
	/**
	 * Picks whether the next mark-all action marks read or unread; set to true each time the
	 * action mode is created and flipped after each use.
	 */
	private boolean mActionModeSetReadAll;

	// Listener used while the fragment is not attached to an activity
    private static HeadlinesEventListener sDummyListener = new HeadlinesEventListener() {
		public void onHeadlinesClick(Section section, int position) {}
		public void onHeadlinesActionMode(boolean entered) {}
		public void onHeadlinesDataChanged() {}
		public void onReloadRequested() {};
    };

    /**
     * Use this instead of the constructor so the section travels in the arguments Bundle, which
     * the framework keeps when it re-creates the fragment.
     */
    public static HeadlinesListFragment newInstance(Section section) {
    	final HeadlinesListFragment fragment = new HeadlinesListFragment();

    	final Bundle args = new Bundle();
    	args.putParcelable(TAG_SECTION, section);
    	fragment.setArguments(args);

    	return fragment;
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			mCallbacks = (HeadlinesEventListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement HeadlinesEventListener interface");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// The no-op listener lets late loader, observer or action-mode callbacks call mCallbacks
		// after detach without a null check.
		mCallbacks = sDummyListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Preferences prefs = Preferences.getInstance(getActivity());
		mViewOptions = prefs.getArticlesViewOptions();

		// The ORDER_NEW_FIRST preference only ever switches the section flag on here; it is never
		// cleared by this code.
		mSection = getArguments().getParcelable(TAG_SECTION);
		if (mViewOptions.get(ArticlesViewOptions.ORDER_NEW_FIRST))
			mSection.setOption(Section.FLAG_ORDER_NEW_FIRST, true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.headlines_list_fragment, container, false);

		mPullToRefreshView = (PullToRefreshListView) v.findViewById(R.id.pull_to_refresh_listview);
		mPullToRefreshView.setOnRefreshListener(this);

		mEmptyView = (TextView) v.findViewById(R.id.empty_view);

		mListHolder = (ViewGroup) v.findViewById(R.id.holder);

		final int iconId = Utils.getDrawable(getActivity(), mSection.getIcon());
		// The adapter starts with no cursor; rows appear only after onLoadFinished passes one in.
		mListAdapter = new HeadlinesCursorAdapter(getActivity(), null, iconId, mViewOptions);
		mListAdapter.setOnItemClickListener(new HeadlineView.HeadlineEventListener() {
			@Override
			public void onHeadlineStarClick(Article article) {
				toggleOption(article, Article.OPTION_STARRED);
			}
		});

		mPullToRefreshView.setAdapter(mListAdapter);

		mPullToRefreshView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The list position counts the pull-to-refresh header rows, so the header count is
				// subtracted to give the article index; with one header, position 3 becomes index
				// 2.
				if (mActionMode == null) {
					final int hc = ((ListView)parent).getHeaderViewsCount();
					mCallbacks.onHeadlinesClick(mSection, position - hc);
				} else {
					// In action mode a tap toggles the read flag of the tapped row's article
					// instead of opening it.
					final HeadlineView hv = (HeadlineView) v;
					toggleOption(hv.getArticle(), Article.OPTION_READ);
				}
			}
		});

		final ListView lv = mPullToRefreshView.getRefreshableView();
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning false while a mode is already active leaves the long-press unconsumed
				// and starts no second action mode.
				if (mActionMode != null) {
					return false;
				}

				mActionMode = getSherlockActivity().startActionMode(mActionModeCallback);

				return true;
			}
		});

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Reloading on every start re-queries the list each time the fragment becomes visible
		// again.
		reloadList();

		mSectionUpdateInformer = SectionUpdateInformer.getInstance(getActivity());
    	mSectionUpdateInformer.addObserver(onSectionUpdate);
	}

	@Override
	public void onStop() {
		super.onStop();

		// FINISH events are not observed while stopped, so the progress bar is removed here rather
		// than left behind.
		onUpdateEnd();

		mSectionUpdateInformer.deleteObserver(onSectionUpdate);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// args is the command Bundle built by reloadList, toggleOption or changeOptionAll and
		// passed to restartLoader.
		return new HeadlinesCursorLoader(getActivity(), args);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Any load result ends a pending pull-to-refresh, including one where the activity only
		// reloaded the list without going online.
		if (mPullToRefreshView.isRefreshing()) 
			mPullToRefreshView.onRefreshComplete();

		// A null or empty cursor leaves the adapter with no cursor and shows the empty view
		// instead of the list.
		if (data == null || data.getCount() <= 0) {
			mListAdapter.changeCursor(null);
			mPullToRefreshView.setEmptyView(mEmptyView);
		} else
			mListAdapter.changeCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (mPullToRefreshView.isRefreshing()) 
			mPullToRefreshView.onRefreshComplete();

		mListAdapter.changeCursor(null);
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// A pull does not load anything here; the activity decides whether to start a network
		// refresh or just reload the list.
		mCallbacks.onReloadRequested();
	}

	public void reloadList() {
		// Returns early when not added, because the loader manager and activity are only usable
		// while attached.
		if (!isAdded()) {
			return;
		}

		final Bundle bundle = new Bundle();
		bundle.putChar(HeadlinesCursorLoader.TAG_COMMAND, HeadlinesCursorLoader.CMD_GET);
		bundle.putParcelable(HeadlinesCursorLoader.TAG_SECTION, mSection);
		// Restarting with the section id as loader id replaces any load already running for this
		// section and re-queries with the current filter flags.
		getLoaderManager().restartLoader(mSection.getId(), bundle, this);
	}

	public void markReadAll() {
		if (!isAdded()) {
			return;
		}

		changeOptionAll(HeadlinesCursorLoader.CMD_READ_ALL);
	}

	public void switchViewStarredOnly() {
		if (!isAdded()) {
			return;
		}

		// The starred-only and unread-only filters exclude each other: flipping one always clears
		// the other.
		final boolean value = mSection.getOption(Section.FLAG_SHOW_STARRED_ONLY);
		mSection.setOption(Section.FLAG_SHOW_STARRED_ONLY, !value);
		mSection.setOption(Section.FLAG_SHOW_UNREAD_ONLY, false);

		reloadList();
	}

	public void switchViewUnreadOnly() {
		if (!isAdded()) {
			return;
		}

		final boolean value = mSection.getOption(Section.FLAG_SHOW_UNREAD_ONLY);
		mSection.setOption(Section.FLAG_SHOW_UNREAD_ONLY, !value);
		mSection.setOption(Section.FLAG_SHOW_STARRED_ONLY, false);

		reloadList();
	}

	@SuppressLint("InlinedApi")
	private void onUpdateStart() {
		// The null check makes repeated START events add only one progress view.
		if (mProgressView == null) {
			mProgressView = new ProgressView(getActivity());

			mProgressView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// cancel refreshing articles
					final Intent i = new Intent(getActivity(), WorkerService.class);
					getActivity().stopService(i);
				}
			});

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Index 0 places the bar above the list inside the holder.
			mListHolder.addView(mProgressView, 0, lp);
		}
	}
 
	private void onUpdateEnd() {
		if (mProgressView != null) {
			mListHolder.removeView(mProgressView);
			mProgressView = null;
		}
	}

	public Section getSection() {
		return mSection;
	}

	/**
	 * Flips the flag on the article object first, then sends that article with a modify command so
	 * the loader receives the new state; the activity is told data changed so it updates counters
	 * when it stops.
	 */
	private void toggleOption(Article article, int optionFlag) {
		article.toggleOption(optionFlag);

		final Bundle bundle = new Bundle();
		bundle.putChar(HeadlinesCursorLoader.TAG_COMMAND, HeadlinesCursorLoader.CMD_MODIFY_ARTICLE);
		bundle.putParcelable(HeadlinesCursorLoader.TAG_ARTICLE, article);
		bundle.putParcelable(HeadlinesCursorLoader.TAG_SECTION, mSection);
		getLoaderManager().restartLoader(mSection.getId(), bundle, this);

		mCallbacks.onHeadlinesDataChanged();
	}

	/**
	 * cmd is one of the loader's bulk commands (read all, unread all, unstar all), applied to the
	 * whole section.
	 */
	private void changeOptionAll(char cmd) {
		final Bundle bundle = new Bundle();
		bundle.putChar(HeadlinesCursorLoader.TAG_COMMAND, cmd);
		bundle.putParcelable(HeadlinesCursorLoader.TAG_SECTION, mSection);
		getLoaderManager().restartLoader(mSection.getId(), bundle, this);

		mCallbacks.onHeadlinesDataChanged();
	}

	@SuppressLint("NewApi")
	private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			if (!isAdded()) {
				return false;
			}
			
			boolean result = false;

			switch (item.getItemId()) {
			// The star-all menu item sends the unstar-all command for every article in the
			// section.
			case R.id.menu_action_star_all:
				changeOptionAll(HeadlinesCursorLoader.CMD_UNSTAR_ALL);
				result = true;
				break;

			case R.id.menu_action_mark_all:
				// The first press marks all read, the second marks all unread, and so on,
				// alternating within one action mode.
				final char cmd = mActionModeSetReadAll ? HeadlinesCursorLoader.CMD_READ_ALL : HeadlinesCursorLoader.CMD_UNREAD_ALL;
				changeOptionAll(cmd);
				mActionModeSetReadAll = !mActionModeSetReadAll;
				result = true;
				break;

			default:
				break;
			}

			return result;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			final MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.headlines_list_action, menu);

			// The mark-all action starts by marking all articles as read
			mActionModeSetReadAll = true;
			mCallbacks.onHeadlinesActionMode(true);

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// called every time the action mode is shown
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing the field makes taps open articles again and lets a new long-press start
			// action mode; the activity re-enables paging.
			mActionMode = null;
			mCallbacks.onHeadlinesActionMode(false);
		}
	};

	/**
	 * Registered in onStart and removed in onStop. A missing event tag yields '?', which matches
	 * no case; START and FINISH are filtered by section id, PROGRESS is not but acts only while a
	 * progress view exists.
	 */
	Observer onSectionUpdate = new Observer() {
	    @Override
	    public void update(Observable observable, Object data) {
	    	Bundle upInfo = (Bundle)data;
	    	char event = upInfo.getChar(SectionDownloader.TAG_EVENT, '?');
	    	switch (event) {
	    	case SectionDownloader.START:
				if (upInfo.getInt(SectionDownloader.TAG_SECTID) == mSection.getId()) {
					onUpdateStart();
				}
				break;
	    	case SectionDownloader.FINISH:
				if (upInfo.getInt(SectionDownloader.TAG_SECTID) == mSection.getId()) {
					onUpdateEnd();
					// After a finished download the list is re-queried so the new articles appear.
					reloadList();
				}
				break;
	    	case SectionDownloader.PROGRESS:
	    		if (mProgressView != null) {
	    			mProgressView.setProgress(
	    					upInfo.getString(SectionDownloader.TAG_TITLE),
	    					upInfo.getInt(SectionDownloader.TAG_INDEX),
	    					upInfo.getInt(SectionDownloader.TAG_COUNT));
	    		}
				break;
	    	}
	    }
	};
}

/*
 * Hosts article search within one section. On first creation it adds a list fragment and a
 * view-less SearchDataFragment, then opens SearchDialog. An entered query retitles the action bar
 * and goes to the list fragment, which reports back through onSearchFinished. Selecting an article
 * pushes a details fragment onto the back stack. mSearchStarted and mHaveResults survive
 * recreation: the first blocks a second dialog while a search runs, and the second decides whether
 * cancelling the dialog closes the activity. The ActionInformer observer is registered only
 * between onStart and onStop.
 */
package ua.cv.westward.dvoffline.articles.search;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Observable;
import java.util.Observer;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.articles.search.details.SearchDetailsFragment;
import ua.cv.westward.dvoffline.articles.search.list.SearchListFragment;
import ua.cv.westward.dvoffline.informer.ActionInformer;
import ua.cv.westward.dvoffline.types.Article;
import ua.cv.westward.dvoffline.types.Section;
import ua.cv.westward.dvoffline.utils.Commands;

public class SearchActivity extends SherlockFragmentActivity
	implements SearchDialog.Callbacks, SearchListFragment.Callbacks,
			   SearchDetailsFragment.Callbacks {

	private static final String TAG_HAVE_RESULTS = "HaveResults";
	private static final String TAG_SEARCH_STARTED = "SearchStarted";
	private static final String TAG_TITLE = "Title";
	public static final String TAG_SECTION = "Section";

	/**
	 * Shared event source whose current action event drives the message menu item.
	 */
	private ActionInformer mActionInformer;

	/**
	 * Query prefilled into the next search dialog. It starts null and is not written to the saved
	 * instance state.
	 */
	private String mLastQuery;

	/**
	 * True from a submitted query until onSearchFinished or onSearchCancelled runs; while it is
	 * true, the search menu item does nothing.
	 */
	private boolean mSearchStarted;
	
	/**
	 * Whether the last finished search found at least one article; while it is false, cancelling
	 * the dialog finishes the activity.
	 */
	private boolean mHaveResults;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// init ActionBar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(0xFF212121));
		actionBar.setDisplayHomeAsUpEnabled(true);

		mActionInformer = ActionInformer.getInstance(this);

		// init fragments
		FragmentManager fm = getSupportFragmentManager();
		// Clears the article-position subtitle set by onPageSelected once popping the details
		// fragment leaves the back stack empty.
		fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

			@Override
			public void onBackStackChanged() {
				FragmentManager fm = getSupportFragmentManager();
				int count = fm.getBackStackEntryCount();
				if (count == 0)
					getSupportActionBar().setSubtitle(null);
			}
		});

		// Fragments are added only on first creation; after recreation the fragment manager
		// restores them, and only the title and flags are read back here.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			Section section = intent.getParcelableExtra(TAG_SECTION);

			// Without a section extra, no fragment is added and no dialog opens.
			if (section != null) {
				Fragment fragment = SearchListFragment.newInstance(section);
				// DataFragment has no container; it holds search results and retains its instance
				// across configuration changes.
				fm.beginTransaction()
					  .add(android.R.id.content, fragment, "ListFragment")
					  .add(new SearchDataFragment(), "DataFragment")
					  .commit();

				// search
				DialogFragment dlg = SearchDialog.newInstance(mLastQuery, null);
				dlg.show(getSupportFragmentManager(), "SearchDialog");
			}
		} else {
			getSupportActionBar().setTitle(savedInstanceState.getString(TAG_TITLE));
			mSearchStarted = savedInstanceState.getBoolean(TAG_SEARCH_STARTED);
			mHaveResults = savedInstanceState.getBoolean(TAG_HAVE_RESULTS);
		}
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		mActionInformer.addObserver(onActionInformerUpdated);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mActionInformer.deleteObserver(onActionInformerUpdated);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(TAG_TITLE, getSupportActionBar().getTitle().toString());
		outState.putBoolean(TAG_SEARCH_STARTED, mSearchStarted);
		outState.putBoolean(TAG_HAVE_RESULTS, mHaveResults);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getSupportMenuInflater();
		mi.inflate(R.menu.search_activity, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Commands.setMessageMenuItem(menu, mActionInformer.getActionEvent());

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			goBack();
			break;
		case R.id.menu_messages_event:
			Commands.doMessageEventAction(this, mActionInformer.getActionEvent());
			break;
		case R.id.menu_search:
			// Ignored while a search is running, so a second dialog cannot open over it.
			if (!mSearchStarted) {
				DialogFragment dlg = SearchDialog.newInstance(mLastQuery, null);
				dlg.show(getSupportFragmentManager(), "SearchDialog");
			}
			break;
		default:
			retValue = super.onOptionsItemSelected(item);
		}

		return retValue;
	}

	/* SearchDialog.Callbacks */

	@Override
	public void onSearchQueryEntered(String query, boolean isWebSearch) {
		// Remembered so the dialog reopened from the menu shows the previous query.
		mLastQuery = query;

		StringBuilder sb = new StringBuilder(getString(R.string.msg_search_results));
		sb.append(" '");
		sb.append(query);
		sb.append('\'');
		getSupportActionBar().setTitle(sb.toString());

		FragmentManager fm = getSupportFragmentManager();
		// Pops the details fragment if one is showing, which is the only back-stack entry, so the
		// list fragment is back in the container before it is reused.
		fm.popBackStackImmediate();

		Fragment fragment = fm.findFragmentByTag("ListFragment");
		if (fragment != null) {
			SearchListFragment list = (SearchListFragment) fragment;

			// Old results are removed before the new query starts.
			list.clear();

			// The flag is set before setQuery, so a finish reported during that call is not
			// overwritten afterwards.
			mSearchStarted = true;
			list.setQuery(query, isWebSearch);
		}
	}

	@Override
	public void onSearchCancelled() {
		mSearchStarted = false;
		
		// With no earlier results there is nothing behind the dialog, so the activity closes;
		// after a successful search the old list stays on screen.
		if (!mHaveResults)
			goBack();
	}

	/* SearchListFragment.Callbacks */

	@Override
	public void onSearchFinished(int foundItemsCount) {
		mSearchStarted = false;
		
		// For example, 0 found leaves mHaveResults false, so a later cancel of the dialog finishes
		// the activity.
		mHaveResults = foundItemsCount > 0;
	}

	@Override
	public void onArticleSelected(int position, int total, Article article) {
		// The details fragment gets only the position and total; it replaces the list in the same
		// container, and Back brings the list back.
		Fragment fragment = SearchDetailsFragment.newInstance(position, total);

		getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, fragment, "DetailsFragment")
				.addToBackStack(null)
				.commit();
	}

	/* SearchDetailsFragment.Callbacks */

	@Override
	public void onPageSelected(int position, int total) {
		String postfix = getString(R.string.msg_article_number);
		// The position is zero-based, so position 4 with total 12 shows 5, then the
		// msg_article_number text, then 12.
		getSupportActionBar().setSubtitle((position + 1) + postfix + total);
	}

	/* Private */
	
	Observer onActionInformerUpdated = new Observer() {
		
		@Override
		@SuppressLint("NewApi")
		public void update(Observable observable, Object data) {
			// Rebuilding the menu reruns onPrepareOptionsMenu, which updates the message item from
			// the new event.
			invalidateOptionsMenu();
		}
	};
	
	/**
	 * Ends the activity; used for the Up button and for a cancelled search with no results.
	 */
	private void goBack() {
		finish();
	}
}

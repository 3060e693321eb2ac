/*
 * Hosts a swipeable pager of HeadlinesListFragment pages, one per section, and sends action bar
 * commands either to the background service or to the fragment shown on the current page.
 * Fragments report back through HeadlinesEventListener: a click opens the article viewer, action
 * mode freezes paging, and data changes set mDataChanged, which starts a background counter update
 * in onStop. While started, it observes ActionInformer to rebuild the menu and
 * SectionUpdateInformer to show or hide the progress spinner. Network refreshes check connectivity
 * first and otherwise show a toast.
 */
package ua.cv.westward.dvoffline.sections;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.Window;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Observable;
import java.util.Observer;

import ua.cv.westward.dvoffline.MainActivity;
import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.articles.ArticlesActivity;
import ua.cv.westward.dvoffline.articles.search.SearchActivity;
import ua.cv.westward.dvoffline.helper.SectionDownloader;
import ua.cv.westward.dvoffline.helper.net.HttpHelper;
import ua.cv.westward.dvoffline.informer.ActionInformer;
import ua.cv.westward.dvoffline.informer.SectionUpdateInformer;
import ua.cv.westward.dvoffline.informer.TaskEvent;
import ua.cv.westward.dvoffline.informer.counter.CountersInformer;
import ua.cv.westward.dvoffline.messages.SiteMessage;
import ua.cv.westward.dvoffline.service.ServiceCommand;
import ua.cv.westward.dvoffline.types.Section;
import ua.cv.westward.dvoffline.ui.CustomViewPager;
import ua.cv.westward.dvoffline.utils.Commands;
import ua.cv.westward.dvoffline.utils.UiUtils;
import ua.cv.westward.dvoffline.utils.Utils;

public class SectionsActivity extends SherlockFragmentActivity
		implements SectionsSelectDialog.SectionSelectListener, CategorySelectDialog.CategorySelectListener,
		HeadlinesListFragment.HeadlinesEventListener {

	private ActionInformer mActionInformer;
	private SectionUpdateInformer mSectionUpdateInformer;

	private CustomViewPager mPager;
	private SectionsPagerAdapter mPagerAdapter;

	/**
	 * Set by fragments and by the section and category dialogs; checked and cleared in onStop,
	 * where a true value starts one UpdateCountersTask.
	 */
	private boolean mDataChanged;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDataChanged = false;

		// requestWindowFeature has to run before setContentView, or Android rejects the request.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.sections_activity);

		setSupportProgressBarIndeterminateVisibility(false);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(0xFF212121));
		actionBar.setDisplayHomeAsUpEnabled(true);
	
		mPager = (CustomViewPager) findViewById(R.id.pager);
		mPager.setPageMargin(Utils.convertDip2Pixels(this, 8));
		mPagerAdapter = new SectionsPagerAdapter(this);
		mPager.setAdapter(mPagerAdapter);
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@SuppressLint("NewApi")
			@Override
			public void onPageSelected(int position) {
				// The menu depends on the current page's section, as with the categories item, so
				// it is rebuilt on each page change.
				invalidateOptionsMenu();
			}
		});

		mActionInformer = ActionInformer.getInstance(this);
		mSectionUpdateInformer = SectionUpdateInformer.getInstance(this);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Observers are registered only between onStart and onStop, as in the fragments.
		mActionInformer.addObserver(onActionInformerUpdated);
		mSectionUpdateInformer.addObserver(onSectionUpdate);
	}

	@Override
	protected void onStop() {
		super.onStop();

		mActionInformer.deleteObserver(onActionInformerUpdated);
		mSectionUpdateInformer.deleteObserver(onSectionUpdate);

		// Putting the counter update in onStop means many toggles in one visit cost a single
		// background update.
		if (mDataChanged) {
			mDataChanged = false;
			new UpdateCountersTask(this).execute();
		}
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.sections_activity, menu);

        return super.onCreateOptionsMenu(menu);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Show Messages / News lists button
		Commands.setMessageMenuItem(menu, mActionInformer.getActionEvent());
		
		// Article categories menu item
		final Section section = mPagerAdapter.getSection(mPager.getCurrentItem());
		final MenuItem item = menu.findItem(R.id.menu_select_categories);
		// The categories item is disabled for the section named "blog" and enabled for all others;
		// setEnabled is called only when the state differs.
		if ((section != null) && (item != null)) {
			final boolean enabled = !section.getName().equals("blog");
			if (item.isEnabled() != enabled)
				item.setEnabled(enabled);
		}

		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;

        switch (item.getItemId()) {
        case android.R.id.home:
        	goBack();
        	break;

		case R.id.menu_messages_list:
			Commands.showMailInbox(this);
			break;

		case R.id.menu_news_list:
			Commands.showMessageList(this, R.string.news_title, SiteMessage.TYPE_NEWS);
			break;

		case R.id.menu_messages_event:
			Commands.doMessageEventAction(this, mActionInformer.getActionEvent());
			break;

		case R.id.menu_search:
			searchArticles();
			break;

        case R.id.menu_refresh_section:
        	reloadSection();
        	break;

		case R.id.menu_refresh_sections:
			reloadAllSections();
			break;

		case R.id.menu_mark_all:
			markReadAll();
			break;

        case R.id.menu_show_starred_only:
        	switchViewStarredOnly();
        	break;

		case R.id.menu_show_unread_only:
			switchViewUnreadOnly();
			break;

        case R.id.menu_select_sections:
        	showSectionSelectDialog();
        	break;

        case R.id.menu_select_categories:
        	showCategoriesSelectDialog();
        	break;

		default:
			// Any other id goes to the superclass and its result is returned; every id handled
			// above returns true.
			result = super.onOptionsItemSelected(item);
        }

        return result;
    }

	@Override
	public void onHeadlinesClick(Section section, int articleIndex) {
		final Intent i = new Intent(this, ArticlesActivity.class);
		i.putExtra("Section", section);
		i.putExtra("Index", articleIndex);
		startActivity(i);
	}

	@Override
	public void onHeadlinesActionMode(boolean entered) {
		// Paging is turned off while the fragment's action mode is active, so swipes do not move
		// to another page mid-selection.
		mPager.enablePaging(!entered);
	}

	@Override
	public void onHeadlinesDataChanged() {
		mDataChanged = true;
	}

	@Override
	public void onReloadRequested() {
		reloadSection();
	}

    private void showSectionSelectDialog() {
        final DialogFragment dlg = SectionsSelectDialog.newInstance();
        dlg.show(getSupportFragmentManager(), "SelectSections");
    }

	/**
	 * Both dialog callbacks rebuild the pager pages and set the flag for a counter update on stop.
	 */
	@Override
	public void onSectionSelectDone() {
		mPagerAdapter.reload(false);
		mDataChanged = true;
	}

    private void showCategoriesSelectDialog() {
    	final Section section = getCurrentSection();
    	if (section != null) {
    		final DialogFragment dlg = CategorySelectDialog.newInstance(section.getId());
    		dlg.show(getSupportFragmentManager(), "SelectCategories");
    	}
    }

	@Override
	public void onCategorySelectDone() {
		mPagerAdapter.reload(true);
		mDataChanged = true;
	}

	private void reloadSection() {
		// Without a connection, a toast is shown and no service command is sent; the list reload
		// ends a pull that asked for the refresh.
		if (!HttpHelper.isConnected(this)) {
			UiUtils.showToast(this, R.string.msg_no_connection);
			final HeadlinesListFragment fragment = getCurrentFragment();
			if (fragment != null) {
				fragment.reloadList();
			}
			return;
		}

		// With a connection, the current page's section is sent to the service as REFRESH_SECTION;
		// nothing is sent when no page is current.
		final Section section = getCurrentSection();
		if (section != null) {
			final Bundle args = new Bundle();
			args.putParcelable("Section", section);
			Commands.startService(this, ServiceCommand.REFRESH_SECTION, args);
		}
	}

	private void reloadAllSections() {
		// Unlike reloadSection, no fragment reload follows the no-connection toast.
		if (!HttpHelper.isConnected(this)) {
			UiUtils.showToast(this, R.string.msg_no_connection);
			return;
		}

		Commands.startService(this, ServiceCommand.REFRESH_SECTIONS, null);
	}

	private void markReadAll() {
		final HeadlinesListFragment fragment = getCurrentFragment();
		if (fragment != null) {
			fragment.markReadAll();
		}
	}

	private void switchViewStarredOnly() {
		final HeadlinesListFragment fragment = getCurrentFragment();
		if (fragment != null) {
			fragment.switchViewStarredOnly();
		}
	}

	private void switchViewUnreadOnly() {
		final HeadlinesListFragment fragment = getCurrentFragment();
		if (fragment != null) {
			fragment.switchViewUnreadOnly();
		}
	}

	private void searchArticles() {
		final Intent i = new Intent(this, SearchActivity.class);
		// With no current page, the Section extra is null.
		i.putExtra("Section", getCurrentSection());
		startActivity(i);
	}

	/**
	 * When the launching intent carries LAUNCHED_BY_WIDGET, MainActivity is started before
	 * finishing, so both back and up lead to the main screen.
	 */
	private void goBack() {
		final Bundle extras = getIntent().getExtras();
		if ((extras != null) && extras.containsKey("LAUNCHED_BY_WIDGET")) {
			final Intent i = new Intent(this, MainActivity.class);
			startActivity(i);
		}

		finish();
	}

	Observer onActionInformerUpdated = new Observer() {
	    @SuppressLint("NewApi")
	    @Override
	    public void update(Observable observable, Object data) {
			invalidateOptionsMenu();
	    }
	};

	/**
	 * Reacts to START and FINISH for any section, not just the one shown.
	 */
	Observer onSectionUpdate = new Observer() {
	    @Override
	    public void update(Observable observable, Object data) {
	    	Bundle args = (Bundle)data;
	    	char event = args.getChar(SectionDownloader.TAG_EVENT, '?');
	    	switch (event) {
	    	case SectionDownloader.START:
	    		setSupportProgressBarIndeterminateVisibility(true);
	    		break;
	    	case SectionDownloader.FINISH:
	    		setSupportProgressBarIndeterminateVisibility(false);
	    		break;
	    	}
	    }
	};

	/**
	 * Callers null-check the result, since the adapter may have no primary item yet.
	 */
	private HeadlinesListFragment getCurrentFragment() {
		return (HeadlinesListFragment)mPagerAdapter.getPrimaryItem();
	}

	private Section getCurrentSection() {
		final HeadlinesListFragment fragment = (HeadlinesListFragment)mPagerAdapter.getPrimaryItem();
		return (fragment != null) ? fragment.getSection() : null;
	}

	/**
	 * Holds the application context, not the activity, so the task can run after the activity has
	 * stopped without holding a reference to it.
	 */
	private class UpdateCountersTask extends AsyncTask<Void, Void, Void> {
		private final Context mContext;

		public UpdateCountersTask(Context context) {
			mContext = context.getApplicationContext();
		}

		@Override
		protected  Void doInBackground(Void... params) {
			CountersInformer informer = CountersInformer.getInstance(mContext);
			// Asks CountersInformer to refresh its UPDATE_ARTICLES counter off the main thread.
			informer.updateCounter(TaskEvent.UPDATE_ARTICLES);
			return null;
		}
	}
}

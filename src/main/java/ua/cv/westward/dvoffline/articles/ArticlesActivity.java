/*
 * Hosts a single ArticlesViewerFragment in the content area, with an action bar showing the
 * viewer's title and the current article number. It creates the fragment only when none exists,
 * hands it the launching intent's extras, and registers itself as its callback. While started it
 * observes ActionInformer and rebuilds the options menu on each update, so the message item
 * reflects the current event. With volume navigation on, the volume keys call the viewer's goBack
 * and goForward instead of changing volume.
 */
package ua.cv.westward.dvoffline.articles;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Observable;
import java.util.Observer;

import ua.cv.westward.dvoffline.Preferences;
import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.informer.ActionInformer;
import ua.cv.westward.dvoffline.messages.SiteMessage;
import ua.cv.westward.dvoffline.utils.Commands;

public class ArticlesActivity extends SherlockFragmentActivity implements ArticlesViewerFragment.ArticlesViewerCallback {
	private ArticlesViewerFragment mViewer = null;
	private ActionInformer mActionInformer;
	private ActionBar mActionBar;
	private boolean mVolumeNavigation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActionBar = getSupportActionBar();
        mActionBar.setBackgroundDrawable(new ColorDrawable(0xff212121));
        mActionBar.setDisplayHomeAsUpEnabled(true);
        
        mActionInformer = ActionInformer.getInstance(this);
        
		Preferences prefs = Preferences.getInstance(this);
		mVolumeNavigation = prefs.getVolumeNavigation();
		
		FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the viewer, so a new one is made only on
        // first launch; the callback is set in both cases so it refers to this activity instance.
        mViewer = (ArticlesViewerFragment)
        		fm.findFragmentById(android.R.id.content);
        
        if (mViewer == null) {
        	mViewer = new ArticlesViewerFragment();
        	mViewer.setArguments(getIntent().getExtras());
        	
        	fm.
        		beginTransaction().
        		add(android.R.id.content, mViewer).
        		commit();
        }
        
        mViewer.setCallback(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
        mActionBar.setTitle(mViewer.getTitle());
        
		// Added in onStart and removed in onStop, so menu refreshes happen only while the activity
		// is started.
		mActionInformer.addObserver(onActionInformerUpdated);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		mActionInformer.deleteObserver(onActionInformerUpdated);
	}
	
	@Override
	public void onBackPressed() {
		if (mViewer != null) {
			// Finishes directly when the viewer does not consume Back.
			if (!mViewer.onBackPressed()) {
				finish();
			}
		}
		else {
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = true;
		
		if (!mVolumeNavigation) {
			handled = super.dispatchKeyEvent(event);
		}
		else {
			int action = event.getAction();
			
			// Volume keys are consumed on both press and release, so the system does not change
			// volume; only ACTION_DOWN acts, with up calling goBack and down calling goForward.
			// All other keys pass through.
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				if (action == KeyEvent.ACTION_DOWN) {
					mViewer.goBack();
				}
				break;
				
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (action == KeyEvent.ACTION_DOWN) {
					mViewer.goForward();
				}
				break;
				
			default:
				handled = super.dispatchKeyEvent(event);
				break;
			}
		}

		return handled;
	}

	@Override
	public void onArticleSelected(int index, int count) {
		String numberLabel = getString(R.string.msg_article_number);
		// index is zero-based: index 0 with count 10 yields "1" + label + "10".
		mActionBar.setSubtitle((index + 1) + numberLabel + count);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.articles_activity, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Called again after each invalidateOptionsMenu from the observer, so the message item
		// follows the latest action event.
		Commands.setMessageMenuItem(menu, mActionInformer.getActionEvent());
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up simply finishes this activity.
			finish();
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

		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

    Observer onActionInformerUpdated = new Observer() {

	@SuppressLint("NewApi")
	@Override
	public void update(Observable observable, Object data) {
		invalidateOptionsMenu();
	}
    };
}

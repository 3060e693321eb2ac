package ua.cv.westward.dvoffline.forum;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;

import java.util.Observable;
import java.util.Observer;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.forum.pager.ForumPagerFragment;
import ua.cv.westward.dvoffline.informer.ActionInformer;
import ua.cv.westward.dvoffline.informer.TaskEvent;
import ua.cv.westward.dvoffline.utils.Commands;

/**
 * Hosts ForumPagerFragment. Shows a progress indicator and the messages menu item driven by
 * ActionInformer events.
 */
public class ForumListActivity extends SherlockFragmentActivity
implements ForumPagerFragment.Callbacks {
	
	private ActionInformer mActionInformer;
	
	private ForumPagerFragment mPagerFragment;
	
	/**
	 * Set while instance state is saved, until the next resume; meanwhile isSafeFragmentState
	 * returns false.
	 */
	private boolean mStateSaved;	// ActivityState
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Индикатор выполнения (FEATURE_INDETERMINATE_PROGRESS)
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// The progress window feature must be requested before any content is added, which happens
		// below when the fragment is attached.
		setSupportProgressBarIndeterminateVisibility(false);
		
		ActionBar actionBar = getSupportActionBar();
		
		actionBar.setBackgroundDrawable(new ColorDrawable(0xFF212121));
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		FragmentManager fm = getSupportFragmentManager();
		// After recreation the FragmentManager has already restored the pager, so it is found by
		// the same tag instead of being added a second time.
		if (savedInstanceState == null) {
			mPagerFragment = new ForumPagerFragment();

			fm.beginTransaction()
				.add(android.R.id.content, mPagerFragment, "ForumListPager")
				.commit();		
			
		} else {
			mPagerFragment = (ForumPagerFragment) fm.findFragmentByTag("ForumListPager");
		}
				
		mActionInformer = ActionInformer.getInstance(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		mStateSaved = false;
		
		// Subscribed only while in the foreground. The progress state and menu can be stale after
		// resuming until the next event.
		mActionInformer.addObserver(onActionInformerUpdated);	// Подписываемся
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		mActionInformer.deleteObserver(onActionInformerUpdated);	// Отписываемся
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		mStateSaved = true;
	}
	
	@Override
	public void onBackPressed() {
		// Из дочернего фрагмента не получается вызвать активность результатами
		// выполнения обратной навигации по нему. Поэтому при нажатии кнопки BACK
		// в родительской активности узнаем текущие возможности навигации у дочернего 
		// фрагмента и, если она имеется, используем ее вместо возврата в предыдущую 
		// активность
		if (mPagerFragment.canGoBack()) {
			mPagerFragment.goBack();
		} else {
			// При вызове super.onBackPressed() вызывается finish() текущей активности
			super.onBackPressed();
		}
	}
	
	private boolean isSafeFragmentState() {
		return !mStateSaved;
	}
	
	// ============= Меню
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.forum_list_activity, menu);
        
        return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Chooses the messages item from the last action event; invalidateOptionsMenu in the
		// observer triggers this again.
		Commands.setMessageMenuItem(menu, mActionInformer.getActionEvent());
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		
		switch (item.getItemId()) {
        case android.R.id.home:
            // Используется для перехода на ActionBar.DISPLAY_HOME_AS_UP
            NavUtils.navigateUpFromSameTask(this);
            break;
            
        case R.id.menu_messages_event:
            Commands.doMessageEventAction(this, mActionInformer.getActionEvent());
            break;
            
        case R.id.menu_refresh:
        	mPagerFragment.reloadCurrentPage();
        	break;
            
        default:
            consumed = super.onOptionsItemSelected(item);
        }
		
		return consumed;
	}
	
	// ============= ForumPagerFragment.Callbacks
	
	/*
	 * Этот метод вызывается, когда выбирается форум в дочернем фрагменте.
	 * Настраиваем описание раздела и подраздела в ActionBar.
	 */
	@Override
	public void onForumSelected(ForumCategory forum) {
		ActionBar actionBar = getSupportActionBar();

		actionBar.setTitle(forum.getTitle());
		// For the root category the description is null.
		actionBar.setSubtitle(forum.getDescription());
	}
	
	@Override
	public void onTopicSelected() {
	}
	
	// ============= Свойства
	
	Observer onActionInformerUpdated = new Observer() {
		
		@SuppressLint("NewApi")
		@Override
		public void update(Observable observable, Object data) {
			TaskEvent event = (TaskEvent) data;
			
			// Every event other than START ends the progress indicator.
			if (event == TaskEvent.START) {
				setSupportProgressBarIndeterminateVisibility(true);
			} else {
				setSupportProgressBarIndeterminateVisibility(false);
				
				invalidateOptionsMenu();	// Текущий ActionBar становится неактуальным
				
				// Пробуем показать сообщение об ошибке авторизации
				if (event == TaskEvent.AUTH && isSafeFragmentState()) {
					String errorMsg = mActionInformer.getExtraMessage();
					Commands.showAuthorisationDialog(ForumListActivity.this, errorMsg);
				}
			}
			
		}
	};
}

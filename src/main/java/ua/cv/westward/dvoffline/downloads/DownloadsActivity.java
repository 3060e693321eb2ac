/*
 * Shows the downloaded files from a cursor loader and opens a file when its row is tapped. A long
 * press starts a multi-select action mode, whose menu can toggle every row's check or delete the
 * checked rows' files and database records. mActionMode is non-null only while that mode runs. The
 * long-pressed position is stored before startActionMode so that onCreateActionMode can check that
 * row. Loader 0 is restarted whenever the action mode ends, or when the shared ActionInformer
 * reports UPDATE_DOWNLOADS; the activity observes it only between onStart and onStop.
 */
package ua.cv.westward.dvoffline.downloads;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.Loader;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.db.DownloadsCursorWrapper;
import ua.cv.westward.dvoffline.informer.ActionInformer;
import ua.cv.westward.dvoffline.informer.TaskEvent;
import ua.cv.westward.dvoffline.utils.FileUtils;
import ua.cv.westward.dvoffline.utils.UiUtils;

public class DownloadsActivity extends SherlockFragmentActivity
implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Shared informer instance; the observer is added in onStart and removed in onStop, so
	 * download updates are ignored while the activity is stopped.
	 */
	private ActionInformer mActionInformer;
	
	private ListView mListView;
	private TextView mEmptyView;
	private DownloadsCursorAdapter mListAdapter;
	
	/**
	 * Set from startActionMode and cleared in onDestroyActionMode; the click and long-click
	 * listeners test it to decide between opening a file and selecting rows.
	 */
	private ActionMode mActionMode;
	/**
	 * Value the next select-all applies to every row; it is reset to true on each long press, so
	 * the first select-all checks everything and the second unchecks it.
	 */
	private boolean mActionModeCheckAll;
	/**
	 * Row that was long-pressed; onCreateActionMode checks it once multiple choice is enabled.
	 */
	private int mActionModeInitialPosition;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.downloads_activity);
		

		ActionBar actionBar = getSupportActionBar();
		
		actionBar.setBackgroundDrawable(new ColorDrawable(0xFF212121));
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		mActionInformer = ActionInformer.getInstance(this);
		
		mListView = (ListView) findViewById(R.id.listview);
		mEmptyView = (TextView) findViewById(R.id.empty_view);
		
		// The adapter starts without a cursor; onLoadFinished supplies one once the loader
		// delivers rows.
		mListAdapter = new DownloadsCursorAdapter(this, null);
		mListView.setAdapter(mListAdapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Every row view must be a DownloadInfoView or this cast fails. In action mode a tap
				// only ticks the row.
				if (mActionMode == null) {
					DownloadInfo info = ((DownloadInfoView) view).getDownloadInfo();
					openItem(info);
				}
			}
			
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				
				// While action mode is already running, the long press returns false and is left
				// unhandled by this listener.
				boolean consumed = false;
				
				if (mActionMode != null) {
					// Режим действий уже выбран
					
				} else {
					mActionModeInitialPosition = position;
					mActionModeCheckAll = true;
					// Запускаем режим действий
					mActionMode = startActionMode(mActionModeCallback);
					consumed = true;
				}
				
				return consumed;
			}
			
		});
		
		// Создаем загрузчик
		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Подписываемся на события 
		mActionInformer.addObserver(onActionInformerUpdated);
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Отписываемся
		mActionInformer.deleteObserver(onActionInformerUpdated);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		
		switch (item.getItemId()) {
	        case android.R.id.home:
	            // app icon in action bar clicked; go home
	            NavUtils.navigateUpFromSameTask(this);
	            break;
	            
	        default:
	            consumed = super.onOptionsItemSelected(item);
		}
	    
	    return consumed;
	}
	
	// ======== LoaderManager.LoaderCallback

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		
		// Loader id 0 is used both here and in refresh, so a restart replaces this loader.
		return new DownloadsCursorLoader(this);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Пустой курсор: показываем вид для пустого списка
		if (cursor != null && cursor.getCount() > 0) {
			// A non-empty cursor replaces the adapter's current one.
			mListAdapter.changeCursor(cursor);
		} else {
			// A null or empty result clears the adapter and attaches the empty-state view; that
			// view is attached only here, the first time a load returns no rows.
			mListAdapter.changeCursor(null);	
			mListView.setEmptyView(mEmptyView);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
		// Releases the adapter's cursor when the loader's data is reset.
		mListAdapter.changeCursor(null);
	}
	
	// ======== Вспомогательные методы

	private void cancelActionMode() {
		if (mActionMode != null) {
			// finish triggers onDestroyActionMode, which clears choices and reloads the list.
			mActionMode.finish();
		}
	}
	
	private void deleteSelectedItems() {
		DBAdapter dba = DBAdapter.getInstance(this);
		
		// Entries for positions that were unchecked again are null and are skipped below.
		DownloadInfo[] items = getCheckedDownloads();
		
		for (DownloadInfo info : items) {
			if (info == null) {
				continue;
			}
			// Удаляем файл
			File f = new File(info.getFilePath());
			f.delete();
			
			// Удаляем запись в базе данных
			String where = "_id=?";		
			String[] args = new String[] { String.valueOf(info.getRecordId()) };
			// Removes the DOWNLOADS row whose _id equals the record id; the file was deleted just
			// above.
			dba.delete("DOWNLOADS", where, args);
		}
		
		// Ending action mode restarts the loader, so the deleted rows leave the list.
		cancelActionMode();
	}
	
	private DownloadInfo[] getCheckedDownloads() {
		// The array keeps every position whose check was ever toggled, including ones now false,
		// so the result is sized to that count, not to the number of checked rows.
		SparseBooleanArray checkedItems = mListView.getCheckedItemPositions();
		
		int size = checkedItems.size();
		DownloadInfo[] items = new DownloadInfo[size];
		// Requires the loader's cursor to be a DownloadsCursorWrapper. If the adapter has no
		// cursor, every slot stays null. Example: check rows 0 and 2, then uncheck 0, and the
		// result is [null, info for row 2].
		DownloadsCursorWrapper c = (DownloadsCursorWrapper) mListAdapter.getCursor();
		if (c != null) {
			for (int i = 0; i < items.length; i++) {
				int position = checkedItems.keyAt(i);
				// Позиции со снятой отметкой остаются в массиве со значением false
				if (checkedItems.valueAt(i) && c.moveToPosition(position)) {
					items[i] = new DownloadInfo(c);
				}
			}
		}
		
		return items;
	}
	
    private void openItem(DownloadInfo info) {
        // Opens the file only if it exists; any exception from startActivity, such as no app
        // handling the intent, shows a toast instead.
        if (info.isFileExists()) {
        	Intent intent = FileUtils.getFileOpenIntent(info.getFilePath());
        	try {
        		startActivity(intent);
        	} catch (Exception e) {
        		UiUtils.showToast(this, "No handler for this type of file.");
        	}
        } else {
            UiUtils.showToast(this, R.string.msg_download_file_not_found);
        }
    }

	private void switchSelectAllItems() {
		// Checks or unchecks all rows with the current flag, then flips it: the first call checks
		// all and sets the flag to false, so the next call unchecks all.
		int count = mListView.getCount();
		for (int i = 0; i < count; i++) {
			mListView.setItemChecked(i, mActionModeCheckAll);
		}
		mActionModeCheckAll = !mActionModeCheckAll;
	}
	
	private void refresh() {
		// Discards the current loader and queries again; onLoadFinished then swaps in the new
		// cursor.
		getSupportLoaderManager().restartLoader(0, null, this);
	}
	
	// ======== Свойства
	
	Observer onActionInformerUpdated = new Observer() {
		
		@Override
		public void update(Observable observable, Object data) {
			TaskEvent event = (TaskEvent) data;
			
			// Only UPDATE_DOWNLOADS triggers a reload; other task events are ignored here.
			if (event == TaskEvent.UPDATE_DOWNLOADS) {
				refresh();
			}
		}
	};
	
	// Вспомогательный класс для режима действий (ActionMode)
	private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		
		// Вызываем один раз, когда режим действии создается
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.downloads_activity_action, menu);
			
			// Multiple choice must be on before setItemChecked, since a list in CHOICE_MODE_NONE
			// ignores check calls.
			mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			mListView.setItemChecked(mActionModeInitialPosition, true);
			
			return true;
		}

		// Вызывается каждый раз, когда режим действий становится заметным
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

			// Returning false tells the action mode that the menu was not changed.
			return false;
		}

		// Вызывается когда пользователь нажимает пункты меню в ActionBar
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean result = false;
			
			switch (item.getItemId()) {
			case R.id.menu_action_select_all:
				switchSelectAllItems();
				result = true;
				break;
			case R.id.menu_action_delete:
				deleteSelectedItems();
				result = true;
				break;
			}

			// Menu items other than select-all and delete return false.
			return result;			
		}

		// Вызывается при сбросе режима действий пользователем
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing the field restores tap-to-open; the list then leaves multi-choice, drops
			// all checks and reloads.
			mActionMode = null;
			
			mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			mListView.clearChoices();
			refresh();
		}
		
	};
	
}

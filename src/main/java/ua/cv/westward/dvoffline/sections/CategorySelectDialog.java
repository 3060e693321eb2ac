/*
 * Dialog for choosing which categories of a section are selected, shown as a checkable list. On
 * first creation the categories are read from the database and sorted by number; after re-creation
 * they come from the saved state, so unsaved check changes survive. Row clicks and the select
 * button change only the in-memory list that the adapter shares. OK writes the list to the
 * database and notifies the host activity, which must implement CategorySelectListener; Cancel
 * discards the changes.
 */
package ua.cv.westward.dvoffline.sections;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.types.Category;

public class CategorySelectDialog extends SherlockDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	/**
	 * Argument key for the section id, set by newInstance and read on load and on save.
	 */
	public static final String TAG_SECTID = "Sectid";
	
	private CategorySelectListener mListener;
	private ArrayList<Category> mCategories;
	private ListView mListView;
	
	/**
	 * Host callback, invoked after OK has written a non-empty category list to the database.
	 */
	public static interface CategorySelectListener {
		public void onCategorySelectDone();
	}

	/**
	 * Creates new instance of CategorySelectDialog.
	 * @param sectId section id to load categories from.
	 * @return new instance of CategorySelectDialog.
	 */
	public static CategorySelectDialog newInstance(int sectId) {
		final CategorySelectDialog dlg = new CategorySelectDialog();
		
		final Bundle args = new Bundle();
		args.putInt(TAG_SECTID, sectId);
		dlg.setArguments(args);
		
		return dlg;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

        // Fails at attach time with a message naming the activity, instead of later when OK is
        // pressed.
        try {
            mListener = (CategorySelectListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement CategorySelectListener interface");
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Uses no title because the custom layout below supplies its own title view.
		setStyle(STYLE_NO_TITLE, R.style.Theme_Custom_Holo_Dialog);
		
		// Loads from the database only on first creation; a restored instance keeps the user's
		// unsaved checks.
		if (savedInstanceState == null) {
			final DBAdapter dba = DBAdapter.getInstance(getActivity());
			final int sectid = getArguments().getInt(TAG_SECTID);
			
			mCategories = dba.getCategoriesList(sectid);
			Collections.sort(mCategories, new Comparator<Category>() {
				@Override
				public int compare(Category lhs, Category rhs) {
					// Orders categories by ascending number, e.g. 3 vs 5 gives -1. It compares
					// rather than subtracts, so far-apart ints cannot overflow, and
					// Collections.sort is stable, so equal numbers keep database order.
					return lhs.getNumber() > rhs.getNumber() ? 1 : (lhs.getNumber() < rhs.getNumber() ? -1 : 0);
				}
			});
		} else {
			mCategories = savedInstanceState.getParcelableArrayList("CategoriesList");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Same key as the restore in onCreate.
		outState.putParcelableArrayList("CategoriesList", mCategories);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Setting custom layout.
		final View v = inflater.inflate(R.layout.dialog_holo_template, container, false);
		final TextView title = (TextView)v.findViewById(R.id.title);
		title.setText(R.string.dlg_category_select_title);
		
		// Stuffing dialog-specific views into common layout.
		final FrameLayout content = (FrameLayout)v.findViewById(R.id.content);
		// Attaching to content makes the dialog-specific layout a child of the shared template.
		inflater.inflate(R.layout.dialog_select_category, content);
		
		mListView = (ListView)v.findViewById(R.id.listview);
		mListView.setOnItemClickListener(this);
		
		// The adapter holds the same list object, so selection changes in mCategories appear when
		// rows are redrawn.
		final CategoryListAdapter adapter = new CategoryListAdapter(getActivity(), mCategories);
		mListView.setAdapter(adapter);
		
		v.findViewById(R.id.ok_btn).setOnClickListener(this);
		v.findViewById(R.id.cancel_btn).setOnClickListener(this);
		v.findViewById(R.id.select_btn).setOnClickListener(this);
		
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Ignores clicks when there are no categories.
		if (mCategories.size() > 0) {
			
			final Category category = mCategories.get(position);
			final boolean isChecked = !category.isSelected();
			// Flips the stored state and updates only the clicked row, with no full adapter
			// refresh.
			category.setSelected(isChecked);
			
			((CheckedTextView)view).setChecked(isChecked);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok_btn:
			// Saves before dismissing. With an empty list nothing is written, but the dialog still
			// closes.
			updateCategories();
			dismiss();
			break;
		case R.id.cancel_btn:
			dismiss();
			break;
		case R.id.select_btn:
			toggleCheckedCategories();
			break;
		}
	}

	/**
	 * Updates database with new selection state.
	 */
	private void updateCategories() {
		if (mCategories.size() > 0) {
			final DBAdapter dba = DBAdapter.getInstance(getActivity());
			final int sectid = getArguments().getInt(TAG_SECTID);
			dba.updateCategories(sectid, mCategories);
			
			// The listener is not called when the list is empty.
			mListener.onCategorySelectDone();
		}
	}
	
	/**
	 * Sets all categories to the inverse of the first category's selection state.
	 */
	private void toggleCheckedCategories() {
		if (mCategories.size() > 0) {
			boolean setSelected = false;
			boolean selectionObtained = false;
			
			for (Category category : mCategories) {
				if (!selectionObtained) {
					// The first category decides the new state for every category: [on, off, on]
					// becomes all off, and [off, on] becomes all on.
					setSelected = !category.isSelected();
					selectionObtained = true;
				}
				category.setSelected(setSelected);
			}
			
			final BaseAdapter adapter = (BaseAdapter)mListView.getAdapter();
			// Many rows changed at once, so the adapter redraws every visible row.
			adapter.notifyDataSetChanged();
		}
	}
	
	private class CategoryListAdapter extends BaseAdapter {
		
		private final LayoutInflater inflater;
		private final ArrayList<Category> list;

		public CategoryListAdapter(Context context, ArrayList<Category> list) {
			inflater = LayoutInflater.from(context);
			this.list = list;
		}
		
		@Override 
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids, since categories are addressed only by list index.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CheckedTextView text1; 

			if (convertView == null) {
				// The tag caches the CheckedTextView, so recycled rows skip findViewById.
				convertView = inflater.inflate(R.layout.select_dialog_multichoice, null);
				text1 = (CheckedTextView) convertView.findViewById(android.R.id.text1);
				convertView.setTag(text1);
			} else {
				text1 = (CheckedTextView)convertView.getTag();
			}

			final Category category = (Category)getItem(position);
			text1.setText(category.getTitle());
			text1.setChecked(category.isSelected());

			return convertView;
		}

	}

}

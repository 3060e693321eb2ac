/*
 * Shows a dialog that lists every section with a check mark for whether it is enabled, and writes
 * the choices to the database when OK is pressed. onCreate loads the list from DBAdapter, or after
 * recreation restores it from the saved state under "SectionList", so toggles made before a
 * rotation survive. Tapping a row flips the enabled option on the Section object itself, and the
 * inner adapter reads that option when it draws rows. OK saves the whole list with updateSections
 * and tells the host activity through SectionSelectListener, while Cancel only dismisses and skips
 * the database write.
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

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.types.Section;

public class SectionsSelectDialog extends SherlockDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Shared with ListAdapter and changed in place by onItemClick; this list is what OK persists.
     */
    private ArrayList<Section> mSections;
	private SectionSelectListener mOwnerListener;
	private ListView mListView;
	
	/**
	 * Must be implemented by the activity that shows the dialog; onAttach enforces this.
	 */
	public interface SectionSelectListener {
        void onSectionSelectDone();
    }

    public static SectionsSelectDialog newInstance() {
    	return new SectionsSelectDialog();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails for a host that lacks the interface and is rethrown with a message
            // naming the activity.
            mOwnerListener = (SectionSelectListener) activity;
        } catch (ClassCastException cce) {
            throw new ClassCastException(activity.toString() + " must implement SectionSelectListener interface");
        }
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.Theme_Custom_Holo_Dialog);
		
        // A new dialog reads all sections using FLAG_SELECT_ALL, while a recreated one keeps the
        // user's unsaved toggles.
        if (savedInstanceState == null) {
    		mSections = DBAdapter.getInstance(getActivity()).getSectionsList(Section.FLAG_SELECT_ALL);
        } else {
        	mSections = savedInstanceState.getParcelableArrayList("SectionList");
        }
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Stores the toggled but not yet saved states so that onCreate can restore them.
		outState.putParcelableArrayList("SectionList", mSections);
	}


	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.dialog_holo_template, container, false);
		final TextView tv = (TextView) v.findViewById(R.id.title);
		tv.setText(R.string.dlg_section_select_title);
   
		final FrameLayout content = (FrameLayout) v.findViewById(R.id.content);
		// The section list layout is inflated into the template's content frame, which is why the
		// listview id is looked up on the outer view.
		inflater.inflate(R.layout.dialog_select_section, content);
		
		mListView = (ListView) v.findViewById(R.id.listview);
		mListView.setOnItemClickListener(this);
		final ListAdapter adapter = new ListAdapter(getActivity(), mSections);
		mListView.setAdapter(adapter);
		
    	final View button = v.findViewById(R.id.ok_btn);
    	button.setOnClickListener(this);
    	
    	final View button_cancel = v.findViewById(R.id.cancel_btn);
    	button_cancel.setOnClickListener(this);
    	
    	return v;
    }

    private class ListAdapter extends BaseAdapter {
    	private LayoutInflater inflater;
    	private ArrayList<Section> list;

    	public ListAdapter(Context context, ArrayList<Section> list) {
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
			// The row position serves as the id, and onItemClick ignores it.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final CheckedTextView text1;
			// A recycled row keeps its CheckedTextView in the tag, which saves another
			// findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.select_dialog_multichoice, null);
				text1 = (CheckedTextView) convertView.findViewById(android.R.id.text1);
				convertView.setTag(text1);
			} else {
				text1 = (CheckedTextView) convertView.getTag();
			}
			
        	final Section section = (Section) getItem(position);
			text1.setText(section.getTitle());
			// The check state is read from the Section on every bind, so a recycled row never
			// shows the mark of its previous section.
			text1.setChecked(section.getOption(Section.FLAG_SECTION_ENABLED));
			
			return convertView;
		}
    }
    
    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	final Section section = mSections.get(position);
    	// toggle option 1 of the clicked section
    	final boolean enabled = section.getOption(Section.FLAG_SECTION_ENABLED) ? false : true;
    	section.setOption(Section.FLAG_SECTION_ENABLED, enabled);
    	
    	// The clicked view is cast directly, so the row layout's root must be the CheckedTextView;
    	// it is updated in place without notifyDataSetChanged.
    	final CheckedTextView text = (CheckedTextView) view;
    	text.setChecked(enabled);
	}


    @Override
	public void onClick(View v) {
    	// Only OK saves and notifies the host, and both buttons then dismiss the dialog.
    	if (v.getId() == R.id.ok_btn) {
			final DBAdapter dba = DBAdapter.getInstance(getActivity());
			dba.updateSections(mSections);
			mOwnerListener.onSectionSelectDone();
    	}
    	
		dismiss();
	}

}

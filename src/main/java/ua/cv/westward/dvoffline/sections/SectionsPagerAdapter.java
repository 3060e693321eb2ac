/*
 * Gives a pager one HeadlinesListFragment per enabled section read from DBAdapter, leaving out the
 * section whose id is 15. The constructor loads the section list, and reload loads it again before
 * calling notifyDataSetChanged. The pager then asks getItemPosition about each existing fragment:
 * a fragment keeps its page while its section id is still listed and is dropped otherwise.
 * mReloadItemId carries the current page's section id from reload to getItemPosition, so that page
 * is rebuilt even though its section is still listed.
 */
package ua.cv.westward.dvoffline.sections;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Iterator;

import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.types.FragmentStatelessPagerAdapter;
import ua.cv.westward.dvoffline.types.Section;

/**
 * One page per section from getSectionsList(1), without section 15.
 */
public class SectionsPagerAdapter extends FragmentStatelessPagerAdapter {
	private Context mContext;
	private ArrayList<Section> mSections;
	/**
	 * Id of the section whose fragment getItemPosition must drop once; 0 means no fragment is
	 * marked.
	 */
	private int mReloadItemId = 0;
	
	public SectionsPagerAdapter(FragmentActivity activity) {
		super(activity.getSupportFragmentManager());
		mContext = activity;
		loadSections();
	}

	private void loadSections() {
		mSections = DBAdapter.getInstance(mContext).getSectionsList(Section.FLAG_SECTION_ENABLED);

		// the section with id 15 is not shown as a page
		Iterator<Section> iter = mSections.iterator();
		while (iter.hasNext()) {
			Section section = iter.next();
			if (section.getId() == 15) {
				// Only the first match is removed, and the break leaves the loop before the
				// iterator touches the changed list again.
				mSections.remove(section);
				break;
			}
		}
	}
	
	@Override
	public Fragment getItem(int position) {
    	final Section section = mSections.get(position);
		return HeadlinesListFragment.newInstance(section);
	}

	@Override
	public int getCount() {
		return mSections != null ? mSections.size() : 0;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		String title;
		// A position past the end of the list yields a null title instead of an index exception.
		if (position >= mSections.size()) {
			title = null;
		} else {
			final Section section = mSections.get(position);
			title = section.getTitle();
		}
		return title;
	}
	
	public Section getSection(int position) {
		return getCount() > 0 ? mSections.get(position) : null;
	}
	
	public void reload(boolean reloadCurrentItem) {
		if (reloadCurrentItem) {
			// Needs a primary item that is a HeadlinesListFragment; its section id is remembered
			// so that getItemPosition reports POSITION_NONE for it after the reload.
			final HeadlinesListFragment fragment = (HeadlinesListFragment) getPrimaryItem(); 
			mReloadItemId = fragment.getSection().getId();
		}
		
		loadSections();
		notifyDataSetChanged();
	}
	
    @Override
    public int getItemPosition(Object item) {
    	final int itemId = ((HeadlinesListFragment) item).getSection().getId();
    	// the item marked for reload is always recreated
    	if (mReloadItemId != itemId) {
	    	// Maps a surviving fragment to its section's new index, e.g. a section that moved from
	    	// index 3 to 2 returns 2 and its page moves with it; a section no longer listed gives
	    	// POSITION_NONE.
	    	for (int i = 0, size = mSections.size(); i < size; ++i) {
	    		if (mSections.get(i).getId() == itemId) {
	    			return i;
	    		}
	    	}
	    	return POSITION_NONE;
    	} else {
    		// Cleared on the first match, so each reload forces only one recreation.
    		mReloadItemId = 0;
    		return POSITION_NONE;
    	}
    }
}

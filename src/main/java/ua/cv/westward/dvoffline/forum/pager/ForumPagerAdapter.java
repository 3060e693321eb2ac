/*
 * Supplies the forum pager's pages, one per ForumPage constant, and builds each page's fragment
 * afresh from the current base category. On the Categories page, a base whose parent id is -1 gets
 * a ForumListFragment. Any other base gets a TopicsListFragment of that forum, and every other
 * page gets a topic list. setBaseCategory swaps the base and notifies the pager. Through
 * getItemPosition, only the fragment currently shown is then rebuilt, and it reads the new base.
 */
package ua.cv.westward.dvoffline.forum.pager;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import ua.cv.westward.dvoffline.forum.ForumCategory;
import ua.cv.westward.dvoffline.forum.ForumPage;
import ua.cv.westward.dvoffline.forum.list.ForumListFragment;
import ua.cv.westward.dvoffline.forum.topics.TopicsListFragment;
import ua.cv.westward.dvoffline.types.FragmentStatelessPagerAdapter;

public class ForumPagerAdapter extends FragmentStatelessPagerAdapter {
	/**
	 * Page order follows the declaration order of ForumPage, so position n is the n-th constant.
	 */
	private final ForumPage[] mPages = ForumPage.values();
	private Fragment mCurrentFragment;
	private final Fragment mOwner;

	private ForumCategory mBaseCategory = new ForumCategory();

	public ForumPagerAdapter(Fragment owner) {
		super(owner.getFragmentManager());
		mOwner = owner;
	}

	@Override
	public int getCount() {
		return mPages.length;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment ft;
		ForumPage page = getPage(position);
		if (page == ForumPage.Categories) {
			// A parent id of -1 selects the forum list view. Any other value lists that forum's
			// topics, sized by its topic count.
			if (mBaseCategory.getParentId() == -1) {
				ft = ForumListFragment.newInstance(mBaseCategory.getForumId());
			} else {
				ft = TopicsListFragment.newInstance(page.getTopicsUrl(),
						mBaseCategory.getForumId(),
						mBaseCategory.getTopicsCount());
			}
		} else {
			ft = TopicsListFragment.newInstance(page.getTopicsUrl(), 0, 1000);
		}
		ft.setTargetFragment(mOwner, 0);
		return ft;
	}

	@Override
	public int getItemPosition(Object object) {
		// Returning POSITION_NONE for the primary fragment makes the pager drop and recreate it
		// after notifyDataSetChanged, so it picks up the new base category. All other pages are
		// kept as they are.
		return mCurrentFragment == object ? POSITION_NONE
				: POSITION_UNCHANGED;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mOwner.getString(getPage(position).getTitleID());
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);

		// This tracks the primary page, which getItemPosition and getCurrentFragment rely on.
		if (mCurrentFragment != object) {
			mCurrentFragment = (Fragment) object;
		}
	}

	public ForumPage getPage(int position) {
		return mPages[position];
	}

	public Fragment getCurrentFragment() {
		return mCurrentFragment;
	}

	public ForumCategory getBaseCategory() {
		return mBaseCategory;
	}

	public void setBaseCategory(ForumCategory category) {
		mBaseCategory = category;
		notifyDataSetChanged();
	}
}

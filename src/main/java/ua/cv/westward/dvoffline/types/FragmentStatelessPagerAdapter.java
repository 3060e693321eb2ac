/*
 * Gives a ViewPager fragment pages that are added and removed through one FragmentManager, without
 * saving their state. The pager's calls arrive in batches. startUpdate binds the adapter to the
 * pager, instantiateItem and destroyItem queue adds and removes in one shared transaction, and
 * finishUpdate commits that transaction and runs it at once. mPages tracks what is added and
 * mCurrentPrimaryItem the page being shown. The listener on the pager frees everything when the
 * pager leaves its window.
 */
package ua.cv.westward.dvoffline.types;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * PagerAdapter whose pages are fragments, like FragmentStatePagerAdapter, but keeping no state of
 * them: a page that leaves the pager is removed, and getItem() builds it anew when it comes back.
 * The pages are added to the given FragmentManager, and removed from it when the pager's view goes
 * away.
 */
public abstract class FragmentStatelessPagerAdapter extends PagerAdapter {

	private final FragmentManager mFragmentManager;
	/**
	 * This transaction is shared by the calls between startUpdate and finishUpdate; it is null
	 * when nothing is queued.
	 */
	private FragmentTransaction mCurTransaction = null;
	/**
	 * The pages added and not removed yet.
	 */
	private final ArrayList<Fragment> mPages = new ArrayList<Fragment>();
	private Fragment mCurrentPrimaryItem = null;
	/**
	 * The pager the pages are shown in.
	 */
	private ViewGroup mContainer = null;

	private final View.OnAttachStateChangeListener mContainerListener =
			new View.OnAttachStateChangeListener() {

		@Override
		public void onViewAttachedToWindow(View v) {
		}

		@Override
		public void onViewDetachedFromWindow(View v) {
			// The view of the pager's owner is destroyed.
			releaseContainer();
		}
	};

	public FragmentStatelessPagerAdapter(FragmentManager fm) {
		mFragmentManager = fm;
	}

	/**
	 * Returns a new fragment for the page, or null for none.
	 */
	public abstract Fragment getItem(int position);

	/**
	 * Returns the page last set as primary, or null.
	 */
	public Fragment getPrimaryItem() {
		return mCurrentPrimaryItem;
	}

	@Override
	public void startUpdate(ViewGroup container) {
		// A pager adds pages only while attached to a window. A detached pager that still
		// observes this adapter only destroys its items, which are removed already.
		if (container != mContainer && container.getWindowToken() != null) {
			attachContainer(container);
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = getItem(position);
		if (fragment != null) {
			if (mCurTransaction == null) {
				mCurTransaction = mFragmentManager.beginTransaction();
			}
			// New pages start hidden from the menu and from the user until setPrimaryItem picks
			// one.
			fragment.setMenuVisibility(false);
			fragment.setUserVisibleHint(false);
			// The page is added under the pager's own view id, so the fragment's view is placed
			// inside the pager.
			mCurTransaction.add(container.getId(), fragment);
			mPages.add(fragment);
		}
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		// A false from remove() means releaseContainer already took the page away, so no second
		// removal is queued.
		if (fragment != null && mPages.remove(fragment)) {
			if (mCurTransaction == null) {
				mCurTransaction = mFragmentManager.beginTransaction();
			}
			mCurTransaction.remove(fragment);
			if (fragment == mCurrentPrimaryItem) {
				mCurrentPrimaryItem = null;
			}
		}
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment != mCurrentPrimaryItem) {
			if (mCurrentPrimaryItem != null) {
				mCurrentPrimaryItem.setMenuVisibility(false);
				mCurrentPrimaryItem.setUserVisibleHint(false);
			}
			if (fragment != null) {
				fragment.setMenuVisibility(true);
				fragment.setUserVisibleHint(true);
			}
			mCurrentPrimaryItem = fragment;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (mCurTransaction != null) {
			// Allowing state loss lets paging go on after the activity has saved its state, since
			// no page state is kept anyway.
			mCurTransaction.commitAllowingStateLoss();
			mCurTransaction = null;
			// Pending transactions run at once, so the added fragments have views before the pager
			// calls isViewFromObject.
			mFragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// A page matches only once its fragment has created its view; a null from getItem never
		// matches.
		return object != null && ((Fragment) object).getView() == view;
	}

	private void attachContainer(ViewGroup container) {
		// Moving to another pager first removes every page of the previous one.
		releaseContainer();
		mContainer = container;
		container.addOnAttachStateChangeListener(mContainerListener);

		// Pages the fragment manager restored with a re-created activity belong to no pager.
		List<Fragment> fragments = mFragmentManager.getFragments();
		if (fragments != null) {
			for (Fragment f : fragments) {
				// Fragments are matched by container id, so only those placed in a view with this
				// pager's id are removed. The removal joins the next commit.
				if (f != null && f.isAdded() && f.getId() == container.getId()) {
					if (mCurTransaction == null) {
						mCurTransaction = mFragmentManager.beginTransaction();
					}
					mCurTransaction.remove(f);
				}
			}
		}
	}

	private void releaseContainer() {
		if (mContainer != null) {
			mContainer.removeOnAttachStateChangeListener(mContainerListener);
			mContainer = null;
		}

		if (!mPages.isEmpty()) {
			// A destroyed fragment manager is gone with its pages. Otherwise the removal is only
			// committed: this may run while the fragment manager executes a transaction.
			if (!mFragmentManager.isDestroyed()) {
				if (mCurTransaction == null) {
					mCurTransaction = mFragmentManager.beginTransaction();
				}
				for (Fragment f : mPages) {
					mCurTransaction.remove(f);
				}
				mCurTransaction.commitAllowingStateLoss();
			}
			mCurTransaction = null;
			mPages.clear();
		}
		// This is cleared even when there are no pages, so getPrimaryItem never returns a page
		// that is gone.
		mCurrentPrimaryItem = null;
	}
}

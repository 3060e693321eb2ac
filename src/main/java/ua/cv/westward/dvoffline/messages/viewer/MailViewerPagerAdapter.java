/*
 * Supplies one MessageFragment per row of a database cursor to the viewer's pager and loads that
 * cursor through the viewer's LoaderManager. Loader id 0 is used both to start loading in the
 * constructor and to reload in refresh. Each finished load replaces the cursor, clears the flag
 * overrides, rebuilds every page and reports the row count to the viewer. Overrides let the viewer
 * change a message's flags on screen before a reload brings the stored values. Page changes are
 * noticed in setPrimaryItem and reported to the viewer in finishUpdate.
 */
package ua.cv.westward.dvoffline.messages.viewer;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.SparseIntArray;
import android.view.ViewGroup;

import java.io.IOException;

import ua.cv.westward.dvoffline.Preferences;
import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.messages.MailMessage;
import ua.cv.westward.dvoffline.messages.MessagesCursorLoader;
import ua.cv.westward.dvoffline.messages.MessagesFeed;
import ua.cv.westward.dvoffline.messages.MessagesViewOptions;
import ua.cv.westward.dvoffline.messages.SiteMessage;
import ua.cv.westward.dvoffline.types.FragmentStatelessPagerAdapter;

public class MailViewerPagerAdapter extends FragmentStatelessPagerAdapter 
		implements LoaderManager.LoaderCallbacks<Cursor> {
	
	public interface Callbacks {
		void onLoadDataFinished(int rowCount);
		void onMessageSelected(MessageFragment fragment);
	}
	
	private final MessagesFeed			mFeed;
	private final MessagesViewOptions 	mViewOptions;
	private final MailViewerFragment		mViewerFragment;
	private DBAdapter.MessageCursorWrapper		mCursor;
	/**
	 * Set when the primary page object changes, and consumed in finishUpdate.
	 */
	private boolean						mNewMessageSelected = false;
	/**
	 * Maps a site message id to a bit set of MessageFragment flags that are applied over the row
	 * values. It is created on first use and cleared on every data change.
	 */
	private SparseIntArray				mOverrideFlags = null;
			
	public MailViewerPagerAdapter(Fragment fragment, MessagesFeed feed)	throws IOException {
		super(fragment.getFragmentManager());
		
		if (!(fragment instanceof Callbacks)) {
			throw new ClassCastException(fragment.toString() + " must implement PagerAdapterCallback interface");
		}
		
		mViewerFragment = (MailViewerFragment) fragment;
		mFeed = feed;
		final Preferences prefs = Preferences.getInstance(mViewerFragment.getActivity());
		mViewOptions = prefs.getMessagesViewOptions();
		mViewerFragment.getLoaderManager().initLoader(0, null, this);
	}
	
	public Fragment getItem(int position) {
		MessageFragment fragment = null;
		// Returns null if the cursor cannot move to the position.
		if (mCursor.moveToPosition(position)) {
			final MailMessage message = new MailMessage(mCursor);
			if (mOverrideFlags != null) {
				final int index = mOverrideFlags.indexOfKey(message.getSiteId());
				// When an entry exists, both options are written, so an entry of 0 clears both
				// unread and deleted.
				if (index >= 0) {
					boolean value;
					final int overrideFlags = mOverrideFlags.valueAt(index);
					
					// override flag 1 -> "not read" option
					value = (overrideFlags & MessageFragment.FLAG_UNREAD) > 0;
					message.setOption(SiteMessage.OPTION_UNREAD_MESSAGE, value);
					
					// override flag 2 -> option 0x10000000
					value = (overrideFlags & MessageFragment.FLAG_DELETED) > 0;
					message.setOption(MailMessage.OPTION_PM_DELETED, value);
				}
			}
			fragment = MessageFragment.newInstance(message, mViewOptions);
		}
		
		return fragment;
	}

	public int getCount() {
		// Zero before the first load and after a loader reset.
		return mCursor == null ? 0 : mCursor.getCount();
	}
	
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// Compared by object identity, so setting the same page again is not reported again.
		if (object != getPrimaryItem()) {
			mNewMessageSelected = true;
		}
		super.setPrimaryItem(container, position, object);
	}
	
	@Override
	public void finishUpdate(ViewGroup container) {
		super.finishUpdate(container);
		// Reported after the base class finishes the update, once per page change.
		if (mNewMessageSelected) {
			mNewMessageSelected = false;
			mViewerFragment.onMessageSelected((MessageFragment) getPrimaryItem());
		}
	}
	
	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager discard and re-create every page on notifyDataSetChanged,
		// so the pages always match the new cursor.
		return POSITION_NONE;
	}
	
	public MessageFragment getCurrentFragment() {
		return (MessageFragment) getPrimaryItem();
	}
	
	public void refresh() {
		// Uses the same id as the constructor's initLoader, so the existing loader is discarded
		// and the feed is queried again.
		mViewerFragment.getLoaderManager().restartLoader(0, null, this);
	}

	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		return new MessagesCursorLoader(	mViewerFragment.getActivity(),
										mFeed.getType(),
										SiteMessage.OPTION_NO_FLAGS);
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The loader has to deliver a MessageCursorWrapper; any other Cursor type fails this cast.
		mCursor = (DBAdapter.MessageCursorWrapper) cursor;
		notifyDataSetChanged();
		mViewerFragment.onLoadDataFinished(mCursor.getCount());
	}

	public void onLoaderReset(Loader<Cursor> loader) {
		mCursor = null;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Overrides are dropped because the new cursor carries the stored flags.
		if (mOverrideFlags != null) mOverrideFlags.clear();
	}

	public void setOverrideFlag(int msgId, int flag, boolean value) {
		if (mOverrideFlags == null) {
			mOverrideFlags = new SparseIntArray();
		}
		
		// get returns 0 for an unknown id, so the first change starts from no overrides. Example:
		// setting FLAG_UNREAD to true on 0 gives FLAG_UNREAD, and setting it to false again gives
		// 0.
		int overrideFlags = mOverrideFlags.get(msgId);
		if (value) {
			overrideFlags |= flag;
		}
		else overrideFlags &= ~flag;
		mOverrideFlags.put(msgId, overrideFlags);
		
		// The whole set is pushed to the page on screen, so msgId has to belong to that page's
		// message.
		final MessageFragment fragment = getCurrentFragment();
		fragment.setFlags(overrideFlags);
	}

}

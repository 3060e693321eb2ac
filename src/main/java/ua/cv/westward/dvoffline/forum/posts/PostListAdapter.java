/*
 * Backs the list view of one batch of posts, showing each post's number, author, date and HTML
 * text, with images from a shared CachedImagesLoader.
 */
package ua.cv.westward.dvoffline.forum.posts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import ua.cv.westward.dvoffline.forum.ForumPost;

public class PostListAdapter extends BaseAdapter {

	private final Context mContext;
	private final CachedImagesLoader mImagesLoader;

	private List<ForumPost> mPosts;
	/**
	 * Offset of the batch's first post. A row's number is this plus its position plus one, so row
	 * 0 at offset 20 shows 21.
	 */
	private int mBasePosition;

	public PostListAdapter(Context context) {
		mContext = context;
		mImagesLoader = new CachedImagesLoader(context);
	}

	public void setData(List<ForumPost> newData, int basePosition) {
		mPosts = newData;
		mBasePosition = basePosition;
		// A null list marks the data invalid so the list shows as empty; otherwise the rows are
		// redrawn.
		if (mPosts != null) {
			notifyDataSetChanged();
		} else {
			notifyDataSetInvalidated();
		}
	}

	@Override
	public int getCount() {
		return mPosts != null ? mPosts.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mPosts != null ? mPosts.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// Every row is disabled, so none can be clicked or selected.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PostListItem item;
		// Recycled views are cast back to PostListItem, the only view type this adapter creates.
		if (convertView == null) {
			item = new PostListItem(mContext);
		} else {
			item = (PostListItem) convertView;
		}

		// The list asks only for positions below getCount, so mPosts is non-null here.
		ForumPost post = mPosts.get(position);
		item.setHeader(mBasePosition + position + 1, post.getAuthor(),
				post.getPostDate());
		mImagesLoader.setContentTo(post.getText(), item);

		return item;
	}

}

/*
 * Adapter that exposes a topic list to a ListView and binds each row through
 * TopicListItem.setData. A null list counts as zero rows and marks the data as invalidated rather
 * than changed.
 */
package ua.cv.westward.dvoffline.forum.topics;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import ua.cv.westward.dvoffline.forum.ForumTopic;

public class TopicsListAdapter extends BaseAdapter {

    private final Context mContext;
    private List<ForumTopic> mTopics;

    public TopicsListAdapter(Context context) {
        mContext = context;
    }

    public void setData(List<ForumTopic> topics) {
        mTopics = topics;
        if (mTopics != null) {
            notifyDataSetChanged();
        } else {
            notifyDataSetInvalidated();
        }
    }

    @Override
    public int getCount() {
        return (mTopics != null) ? mTopics.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return (mTopics != null) ? mTopics.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id follows the row slot, not the topic.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TopicListItem item;
        if (convertView == null) {
            item = new TopicListItem(mContext);
        } else {
            // A recycled view is cast to TopicListItem, the only view type this adapter creates.
            item = (TopicListItem) convertView;
        }
        // The ListView only asks for rows while getCount is positive, so mTopics is not null here.
        item.setData(mTopics.get(position));
        return item;
    }
}

/*
 * Row view for a forum below a parent. It inflates its layout into itself and adds 8 dp of
 * padding. setData fills the title, description and topic and post counts, plus the poster, date
 * and title of the last post when the forum has one.
 */
package ua.cv.westward.dvoffline.forum.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.forum.ForumCategory;
import ua.cv.westward.dvoffline.ui.CheckableRelativeLayout;
import ua.cv.westward.dvoffline.utils.UiUtils;
import ua.cv.westward.dvoffline.utils.Utils;

public class SubListItem extends CheckableRelativeLayout {

    private TextView mTitle, mDesc, mTopics, mPosts;
    private TextView mLastNick, mLastDate, mLastTopic;

    public SubListItem(Context context) {
        super(context);

        // With attachToRoot true, inflate returns this view itself, so the lookups below find the
        // children the layout just added.
        final View root = LayoutInflater.from(context).
                inflate(R.layout.forum_sub_item, this, true);

        mTitle = (TextView) root.findViewById(R.id.title);
        mDesc = (TextView) root.findViewById(R.id.desc);
        mTopics = (TextView) root.findViewById(R.id.topics);
        mPosts = (TextView) root.findViewById(R.id.posts);

        mLastNick = (TextView) root.findViewById(R.id.last_nick);
        mLastDate = (TextView) root.findViewById(R.id.last_date);
        mLastTopic = (TextView) root.findViewById(R.id.last_topic);

        final int padding = Utils.convertDip2Pixels(context, 8);
        setPadding(padding, padding, padding, padding);
    }

    public void setData(ForumCategory cat) {
        final Context context = getContext();

        mTitle.setText(cat.getTitle());
        mDesc.setText(cat.getDescription());
        // Each count is appended straight after its label string, with no separator added here.
        mTopics.setText(context.getString(R.string.forum_label_topics) +
                String.valueOf(cat.getTopicsCount()));
        mPosts.setText(context.getString(R.string.forum_label_posts) +
                String.valueOf(cat.getPostsCount()));

        final Date lastDate = cat.getLastPostDate();
        // A timestamp of zero or less means there is no last post. The three last-post fields are
        // then cleared, so that a reused row shows none of another forum's.
        if (lastDate.getTime() > 0) {
            mLastNick.setText(context.getString(R.string.forum_label_poster) +
                    cat.getLastPosterName());
            // The date text is formatted by UiUtils with this view's context.
            mLastDate.setText(UiUtils.formatDate(context, lastDate));
            mLastTopic.setText(cat.getLastTitle());
        } else {
            mLastNick.setText(null);
            mLastDate.setText(null);
            mLastTopic.setText(null);
        }
    }
}

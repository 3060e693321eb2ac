/*
 * List row for one forum topic that can be checked. It shows the title, the description, a views
 * and posts label, and the nick and date of the first and last post, and it tints the title as
 * read or unread. setData fills every view from a ForumTopic. updateData only recomputes the title
 * color after the last visit date has changed. Both colors are resolved once in the constructor,
 * so each rebind just picks one.
 */
package ua.cv.westward.dvoffline.forum.topics;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.Date;
import java.util.Locale;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.forum.ForumTopic;
import ua.cv.westward.dvoffline.ui.CheckableRelativeLayout;
import ua.cv.westward.dvoffline.utils.UiUtils;
import ua.cv.westward.dvoffline.utils.Utils;

public class TopicListItem extends CheckableRelativeLayout {

    private TextView mTitle;
    private TextView mDesc;
    private TextView mPostsViews;

    private TextView mFirstNick;
    private TextView mFirstDate;
    private TextView mLastNick;
    private TextView mLastDate;

    private final int mReadTitleColor;
    private final int mUnreadTitleColor;

    public TopicListItem(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.forum_topic_item, this, true);
        mTitle = (TextView) view.findViewById(R.id.title);
        mDesc = (TextView) view.findViewById(R.id.desc);
        mPostsViews = (TextView) view.findViewById(R.id.posts_views);
        mFirstNick = (TextView) view.findViewById(R.id.first_nick);
        mFirstDate = (TextView) view.findViewById(R.id.first_date);
        mLastNick = (TextView) view.findViewById(R.id.last_nick);
        mLastDate = (TextView) view.findViewById(R.id.last_date);
        int padding = Utils.convertDip2Pixels(context, 8);
        // Padding of 8 dip, converted to pixels for the screen density, goes on the row itself.
        setPadding(padding, padding, padding, padding);
        mReadTitleColor = context.getResources().getColor(R.color.read_title_color);
        mUnreadTitleColor = context.getResources().getColor(R.color.unread_title_color);
    }

    /**
     * A recycled row can be passed in, so each view is either set or cleared here, and no text
     * from an earlier topic is left behind.
     */
    public void setData(ForumTopic topic) {
        Context context = getContext();
        mTitle.setText(topic.getTitle());
        mDesc.setText(topic.getDescription());

        String labelPostsViews = context.getString(R.string.forum_label_posts_views);
        // The label resource is a format string that receives the views text before the posts
        // text, formatted under Locale.US.
        String text = String.format(Locale.US, labelPostsViews, topic.getViewsString(), topic
                .getPostsString());
        mPostsViews.setText(text);

        Date dateTime = topic.getStartPostDate();
        // A time of zero or less means no date, and the nick and date views are cleared.
        if (dateTime.getTime() > 0) {
            // The author label is joined straight to the nick, and no separator is added here.
            text = context.getString(R.string.forum_label_author) + topic.getStartPosterName();
            mFirstNick.setText(text);
            mFirstDate.setText(UiUtils.formatDate(context, dateTime));
        } else {
            mFirstNick.setText(null);
            mFirstDate.setText(null);
        }

        // From here dateTime holds the last post date, and the read check below uses it.
        dateTime = topic.getLastPostDate();
        if (dateTime.getTime() > 0) {
            text = context.getString(R.string.forum_label_poster) + topic.getLastPosterName();
            mLastNick.setText(text);
            mLastDate.setText(UiUtils.formatDate(context, dateTime));
        } else {
            mLastNick.setText(null);
            mLastDate.setText(null);
        }

        // The title shows as read only when the last post came strictly before the last visit. A
        // last post at 10:00 with a visit at 11:00 gives the read color, and equal times give
        // unread.
        if (dateTime.before(topic.getLastVisitDate())) {
            mTitle.setTextColor(mReadTitleColor);
        } else {
            mTitle.setTextColor(mUnreadTitleColor);
        }
    }

    /**
     * Lighter path used after a click: only the title color is recomputed, with the same rule as
     * setData.
     */
    public void updateData(ForumTopic topic) {
        Date dateTime = topic.getLastPostDate();
        if (dateTime.before(topic.getLastVisitDate())) {
            mTitle.setTextColor(mReadTitleColor);
        } else {
            mTitle.setTextColor(mUnreadTitleColor);
        }
    }

}

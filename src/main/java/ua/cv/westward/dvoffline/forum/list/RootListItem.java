/*
 * Row view for a top-level forum. It inflates its own layout into itself, adds 8 dp of padding,
 * and shows the title, the description and one line with the topic and post counts.
 */
package ua.cv.westward.dvoffline.forum.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.forum.ForumCategory;
import ua.cv.westward.dvoffline.ui.CheckableRelativeLayout;
import ua.cv.westward.dvoffline.utils.Utils;

/**
 * Root category has its own layout for items.
 */
public class RootListItem extends CheckableRelativeLayout {

    private TextView mTitle, mDesc, mTopics;

    public RootListItem(Context context) {
        super(context);

        final View root = LayoutInflater.from(context).
                inflate(R.layout.forum_root_item, this, true);
        mTitle = (TextView) root.findViewById(R.id.title);
        mDesc = (TextView) root.findViewById(R.id.desc);
        mTopics = (TextView) root.findViewById(R.id.topics_posts);

        // 8 dp converted to pixels for this device's display.
        final int padding = Utils.convertDip2Pixels(context, 8);
        setPadding(padding, padding, padding, padding);
    }

    public void setData(ForumCategory cat) {
        mTitle.setText(cat.getTitle());
        mDesc.setText(cat.getDescription());
        String s = getContext().getString(R.string.forum_label_topics_posts);
        // The string resource is a format pattern that takes the topic count first, then the post
        // count; Locale.US keeps the digits ASCII.
        mTopics.setText(String.format(Locale.US, s,
                cat.getTopicsCount(), cat.getPostsCount()));
    }

}

/*
 * Feeds a spinner with every MessagesFeed constant in declaration order, each shown by the text of
 * its title resource. The closed spinner and its drop-down rows share one view builder with
 * different layouts. Recycled views carry their TextView in the tag, so it is found only once.
 */
package ua.cv.westward.dvoffline.messages.mailbox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.messages.MessagesFeed;

public class MailboxListAdapter extends BaseAdapter {

    private final Context mContext;

    private final LayoutInflater mInflater;

    private final MessagesFeed[] mFeeds;

    public MailboxListAdapter(Context context) {
        // Titles are resolved with the application context, while inflation uses the given context
        // and its theme.
        mContext = context.getApplicationContext();
        mInflater = LayoutInflater.from(context);
        mFeeds = MessagesFeed.values();
    }

    @Override
    public int getCount() {
        return mFeeds.length;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent,
                R.layout.sherlock_spinner_dropdown_item);
    }

    @Override
    public Object getItem(int position) {
        return mFeeds[position];
    }

    @Override
    public long getItemId(int position) {
        // The ordinal stays a stable id only while the enum's constant order is unchanged.
        return mFeeds[position].ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, R.layout.sherlock_spinner_item);
    }

    /**
     * Create a view using a resource id for the TextView.
     */
    private View createViewFromResource(int position, View convertView, ViewGroup parent,
            int resource) {
        View view;
        TextView text;

        // A new view stores its text1 TextView as its tag; a recycled view must come from here, or
        // the cast of its tag fails.
        if (convertView == null) {
            view = mInflater.inflate(resource, parent, false);
            text = (TextView) view.findViewById(android.R.id.text1);
            view.setTag(text);
        } else {
            view = convertView;
            text = (TextView) convertView.getTag();
        }

        MessagesFeed feed = (MessagesFeed) getItem(position);
        text.setText(mContext.getString(feed.getTitleId()));

        return view;
    }
}

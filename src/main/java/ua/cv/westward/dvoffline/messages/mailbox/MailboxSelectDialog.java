/*
 * Builds its view from the shared holo dialog template: a title, a list inflated into the content
 * frame, and the template's buttons. List positions map one to one onto FEEDS, which is how
 * onItemClick turns a row into a mailbox name.
 */
package ua.cv.westward.dvoffline.messages.mailbox;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.messages.MessagesFeed;

/**
 * Choice of the mailbox to move messages to. A tap on a row hands its MessagesFeed name to the
 * listener and closes the dialog.
 */
public class MailboxSelectDialog extends SherlockDialogFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * The order here is the row order, and the name given to the listener is the constant's
     * name().
     */
    private static final MessagesFeed[] FEEDS = { MessagesFeed.tasks, MessagesFeed.ark };

    private Callbacks mListener;

    public interface Callbacks {
        void onMailboxSelected(String mailbox);
    }

    public void setListener(Callbacks listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run in onCreate, before the dialog is built, to take effect.
        setStyle(STYLE_NO_TITLE, R.style.Theme_Custom_Holo_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.dialog_holo_template, container, false);
        final TextView tv = (TextView) v.findViewById(R.id.title);
        tv.setText(R.string.mailbox_select_title);

        final FrameLayout content = (FrameLayout) v.findViewById(R.id.content);
        inflater.inflate(R.layout.dialog_select_section, content);

        final ListView listView = (ListView) v.findViewById(R.id.listview);
        listView.setOnItemClickListener(this);
        listView.setAdapter(new ListAdapter(getActivity()));

        // A row tap is the choice, so only Cancel is left.
        v.findViewById(R.id.ok_btn).setVisibility(View.GONE);
        v.findViewById(R.id.cancel_btn).setOnClickListener(this);

        return v;
    }

    private static class ListAdapter extends ArrayAdapter<MessagesFeed> {

        public ListAdapter(Context context) {
            // Without a text field id, ArrayAdapter needs the root of mailbox_select_item to be a
            // TextView, and getView also relies on that.
            super(context, R.layout.mailbox_select_item, FEEDS);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final TextView text = (TextView) super.getView(position, convertView, parent);
            final MessagesFeed feed = getItem(position);
            // Replaces the default toString text with the feed's title resource and puts its icon
            // on the left.
            text.setText(feed.getTitleId());
            text.setCompoundDrawablesWithIntrinsicBounds(feed.getIconId(), 0, 0, 0);
            return text;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The listener is not kept across re-creation; the dialog then just closes.
        if (mListener != null) {
            mListener.onMailboxSelected(FEEDS[position].name());
        }
        dismiss();
    }

    @Override
    public void onClick(View v) {
        // Only the Cancel button uses this listener, so any click just closes the dialog.
        dismiss();
    }
}

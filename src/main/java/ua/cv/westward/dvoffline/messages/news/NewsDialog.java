/*
 * Lists the unread news in the holo dialog template. onActivityCreated starts a
 * MessagesCursorLoader for unread news, each finished load swaps its cursor into the adapter, and
 * a MarkReadTask then marks the news read. Both buttons only close the dialog.
 */
package ua.cv.westward.dvoffline.messages.news;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.messages.MessagesCursorLoader;
import ua.cv.westward.dvoffline.messages.SiteMessage;

/**
 * The unread site news, shown for the UNREAD_NEWS event; once shown they are marked read.
 */
public class NewsDialog extends SherlockDialogFragment implements View.OnClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {
	private NewsViewerActivity.MessagesAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.Theme_Custom_Holo_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.dialog_holo_template, container, false);
		final TextView tv = (TextView) v.findViewById(R.id.title);
		tv.setText(R.string.news_title);

		final FrameLayout content = (FrameLayout) v.findViewById(R.id.content);
		inflater.inflate(R.layout.dialog_select_section, content);

		final ListView listView = (ListView) v.findViewById(R.id.listview);
		// The adapter exists before the loader starts in onActivityCreated, so onLoadFinished
		// always has one to fill.
		mAdapter = new NewsViewerActivity.MessagesAdapter(getActivity());
		listView.setAdapter(mAdapter);

		v.findViewById(R.id.ok_btn).setOnClickListener(this);
		v.findViewById(R.id.cancel_btn).setOnClickListener(this);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// After re-creation the loader keeps the rows read before they were marked.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new MessagesCursorLoader(getActivity(), SiteMessage.TYPE_NEWS, SiteMessage.OPTION_UNREAD_MESSAGE);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// changeCursor closes the previous cursor, so the adapter never keeps a stale one open.
		mAdapter.changeCursor(cursor);
		// Runs after every finished load, not only the first, so a reload marks the news read
		// again.
		new NewsViewerActivity.MarkReadTask(getActivity(), SiteMessage.TYPE_NEWS).execute();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Passing null releases the cursor before the loader closes it.
		mAdapter.changeCursor(null);
	}
}

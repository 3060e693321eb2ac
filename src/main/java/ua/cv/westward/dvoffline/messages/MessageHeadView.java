/*
 * Shows the header of one mail message in a checkable list row: date, sender, subject, a status
 * icon and answered and attachment markers. setMessage binds a message and redraws every part, so
 * a recycled row shows no leftovers from its previous message.
 */
package ua.cv.westward.dvoffline.messages;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.ui.CheckableRelativeLayout;
import ua.cv.westward.dvoffline.utils.UiUtils;
import ua.cv.westward.dvoffline.utils.Utils;

public class MessageHeadView extends CheckableRelativeLayout {
	private MailMessage mPersonalMessage;

	private TextView mDate;
	private TextView mFrom;
	private TextView mSubject;
	private ImageView mStatus;
	private ImageView mAnswer;
	private ImageView mAttach;

	public MessageHeadView(Context context) {
		this(context, null);
	}

	public MessageHeadView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.message_head_view, this, true);

		// Eight dip of padding is converted to pixels so the spacing matches across screen
		// densities.
		int padding = Utils.convertDip2Pixels(context, 8);
		setPadding(padding, padding, padding, padding);
		
		mDate = (TextView) v.findViewById(R.id.date);
		mFrom = (TextView) v.findViewById(R.id.from);
		mSubject = (TextView) v.findViewById(R.id.subject);
		mStatus = (ImageView) v.findViewById(R.id.status);
		mAnswer = (ImageView) v.findViewById(R.id.answer);
		mAttach = (ImageView) v.findViewById(R.id.attach);
	}

	public MailMessage getMessage() {
		return mPersonalMessage;
	}

	public void setMessage(MailMessage msg) {
		mPersonalMessage = msg;

		mDate.setText(UiUtils.formatDate(msg.getDate()));
		// The sender prefix is HTML, so the whole line is passed through Html.fromHtml.
		mFrom.setText(Html.fromHtml(getContext().getString(R.string.pm_from) + msg.getAuthor()));
		mSubject.setText(msg.getText());

		setUnread(msg.getOption(SiteMessage.OPTION_UNREAD_MESSAGE));

		// This runs after setUnread, so a system message always shows the red icon whatever its
		// read state.
		if (msg.getOption(MailMessage.OPTION_PM_SYSTEM))
			mStatus.setImageResource(R.drawable.ic_status_red);

		setVisibility(mAnswer, msg.getOption(MailMessage.OPTION_PM_ANSWERED));
		setVisibility(mAttach, msg.getOption(MailMessage.OPTION_PM_ATTACH));
	}

	/**
	 * Also used alone to switch the row's look when the read state changes without a rebind.
	 */
	public void setUnread(boolean value) {
		if (value) {
			mStatus.setImageResource(R.drawable.ic_status_green);
			mSubject.setTypeface(null, Typeface.BOLD);
			mSubject.setTextColor(getResources().getColor(R.color.unread_title_color));
		} else {
			mStatus.setImageResource(R.drawable.ic_status_gray);
			mSubject.setTypeface(null, Typeface.NORMAL);
			mSubject.setTextColor(getResources().getColor(R.color.read_title_color));
		}
	}

	/**
	 * GONE rather than INVISIBLE lets the layout reclaim the space of a hidden icon.
	 */
	private void setVisibility(View v, boolean option) {
		v.setVisibility(option ? View.VISIBLE : View.GONE);
	}
}

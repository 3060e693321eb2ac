/*
 * Pairs each menu state with its drawable and string resources. ActionInformer picks the constant
 * from the counters, and an ERROR task event sets ERROR at once.
 */
package ua.cv.westward.dvoffline.informer;

import ua.cv.westward.dvoffline.R;

/**
 * State of the message menu item: its icon and title, and the action it opens.
 */
public enum ActionEvent {
	/**
	 * Shown when no counter is above zero.
	 */
	DEFAULT(R.drawable.ic_menu_messages, R.string.menu_messages_title),
	ERROR(R.drawable.ic_menu_event_error, R.string.event_error_title),
	UNREAD_NEWS(R.drawable.ic_menu_event_news, R.string.event_news_title),
	UNREAD_MAIL(R.drawable.ic_menu_event_mail, R.string.event_mail_title);

	private final int mIconId;
	private final int mTitleId;

	private ActionEvent(int icon, int title) {
		mIconId = icon;
		mTitleId = title;
	}

	public int getIconResource() {
		return mIconId;
	}

	public int getTitleResource() {
		return mTitleId;
	}
}

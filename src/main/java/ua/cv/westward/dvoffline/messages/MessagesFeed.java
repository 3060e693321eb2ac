/*
 * Lists each mail folder with its feed address, message type, title string and icon. Outbox has no
 * feed address, so getUrl returns null for it. The other folders share one feed and differ only by
 * the ops query value.
 */
package ua.cv.westward.dvoffline.messages;

import ua.cv.westward.dvoffline.R;

public enum MessagesFeed {
	inbox	(	"http://api.dimonvideo.ru/smart/msgapi.php",
				SiteMessage.TYPE_PM_INBOX,
				R.string.pm_inbox_title,
				R.drawable.ic_mail_inbox),
	outbox	(	null,
				SiteMessage.TYPE_PM_OUTBOX,
				R.string.pm_outbox_title,
				R.drawable.ic_mail_outbox),
	sent	(	"http://api.dimonvideo.ru/smart/msgapi.php?ops=1",
				SiteMessage.TYPE_PM_SENT,
				R.string.pm_sent_title,
				R.drawable.ic_mail_sent),
	ark		(	"http://api.dimonvideo.ru/smart/msgapi.php?ops=2",
				SiteMessage.TYPE_PM_ARCHIVE,
				R.string.pm_archive_title,
				R.drawable.ic_mail_archive),
	deleted	(	"http://api.dimonvideo.ru/smart/msgapi.php?ops=3",
				SiteMessage.TYPE_PM_TRASH,
				R.string.pm_trash_title,
				R.drawable.ic_mail_trash),
	tasks	(	"http://api.dimonvideo.ru/smart/msgapi.php?ops=4",
				SiteMessage.TYPE_PM_TASKS,
				R.string.pm_tasks_title,
				R.drawable.ic_mail_tasks);

	/**
	 * May be null.
	 */
	private final String url;
	private final int type;
	private final int title;
	private final int icon;

	private MessagesFeed(String url, int type, int title, int icon) {
		this.url = url;
		this.type = type;
		this.title = title;
		this.icon = icon;
	}

	public String getUrl() {
		return url;
	}

	public int getType() {
		return type;
	}

	public int getTitleId() {
		return title;
	}

	public int getIconId() {
		return icon;
	}
}

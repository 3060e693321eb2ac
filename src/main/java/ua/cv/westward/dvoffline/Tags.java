/*
 * Holds shared constants: short dotted key strings grouped around mail messages, commands and the
 * forum, plus the site's text encoding name and a long array of vibration timings.
 */
package ua.cv.westward.dvoffline;

public class Tags {
	public static final String API_COMMAND = "Api.Cmd";
	public static final String URL = "Url";
	public static final String ENCODED_MESSAGE = "Msg.Enc";
	
	public static final String SYNCHRONIZE = "Sync";
	public static final String MAILBOX = "Mailbox";
	
	public static final String MAIL_MESSAGE_IDS = "Msg.Ids";
	public static final String MAIL_MESSAGE_ID = "Msg.Id";
	public static final String MAIL_MESSAGE = "Msg";
	public static final String MAIL_ALTERNATE = "Msg.Alt";
	
	public static final String CMD_MSG_REPLY = "Msg.Reply";
	public static final String CMD_MSG_DELETE = "Msg.Delete";
	
	// форум
	public static final String FORUM_ID = "Forum.Id";
	public static final String FORUM_CATEGORY = "Forum.Cat";
	public static final String FORUM_TOPIC = "Forum.Topic";
	
	/**
	 * A charset name rather than a key; windows-1251 is the single-byte Cyrillic code page.
	 */
	public static final String SITE_ENCODING = "windows-1251";
	
	public static final long[] VIBRO_PATTERN = new long[] {100, 300, 300};
}

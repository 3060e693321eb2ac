/*
 * Holds a total count and an unread count of messages.
 */
package ua.cv.westward.dvoffline.messages;

public class MessagesCounters {
	public int total;
	public int unread;

	public MessagesCounters(int total, int unread) {
		this.total = total;
		this.unread = unread;
	}
}

/*
 * Adds no behaviour of its own; it only passes the context to MessageHeadView, which supplies the
 * rows the mailbox list shows.
 */
package ua.cv.westward.dvoffline.messages.mailbox;

import android.content.Context;

import ua.cv.westward.dvoffline.messages.MessageHeadView;

/**
 * Mailbox list row: the message head, checkable for the multi-choice list.
 */
public class MessageListItem extends MessageHeadView {

    public MessageListItem(Context context) {
        super(context);
    }
}

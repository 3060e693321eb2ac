/*
 * Turns each cursor row into a MailMessage shown in a recycled MessageListItem. The cursor must be
 * a DBAdapter.MessageCursorWrapper, or the cast in bindView throws.
 */
package ua.cv.westward.dvoffline.messages.mailbox;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.messages.MailMessage;

public class MailboxAdapter extends CursorAdapter {
  private boolean mActionMode;

  public MailboxAdapter(Context context, Cursor c) {
    super(context, c, 0);
  }
  
  public void setActionMode(boolean value) {
    mActionMode = value;
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    final MessageListItem itemView = (MessageListItem) view;
    itemView.setMessage(new MailMessage((DBAdapter.MessageCursorWrapper) cursor));
    // A recycled view keeps its old checked state, so it is cleared whenever action mode is off.
    if (!mActionMode) {
      itemView.setChecked(false);
    }
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    return new MessageListItem(context);
  }
}

/*
 * A FrameLayout that inflates the message_view layout into itself and shows text in its message
 * TextView, set from a string or a resource id. Every constructor runs init first, so mMessage
 * exists before setMessage is called.
 */
package ua.cv.westward.dvoffline.types;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import ua.cv.westward.dvoffline.R;

public class MessageView extends FrameLayout {

	private TextView mMessage;
	
	public MessageView(Context context) {
		super(context);
		init();
	}

	public MessageView(Context context, int resid) {
		this(context);
		setMessage(resid);
	}

	public MessageView(Context context, String message) {
		this(context);
		setMessage(message);
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this view makes the inflated layout its child, so findViewById below finds
		// the TextView.
		inflater.inflate(R.layout.message_view, this, true);
		mMessage = (TextView) findViewById(R.id.message);
	}

	public void setMessage(String message) {
		mMessage.setText(message);
	}

	public void setMessage(int resid) {
		mMessage.setText(resid);
	}
}

/*
 * Dialog-styled box holding one text line, inflated from a layout, whose text is changed through
 * setText.
 */
package ua.cv.westward.dvoffline.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import ua.cv.westward.dvoffline.R;

public class ProgressMessage extends LinearLayout
{
	private TextView
		mMessageText;
	
	public ProgressMessage(Context context)
	{
		this(context, null);
	}

	public ProgressMessage(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.progress_message, this, true);
		
		mMessageText = (TextView) findViewById(R.id.text1);
		
		// Set after super has applied the XML attrs, so this background replaces any background
		// given there.
		setBackgroundResource(R.drawable.dialog_full_holo_dark);
	}
	
	public void setText(CharSequence s)
	{
		mMessageText.setText(s);
	}
}

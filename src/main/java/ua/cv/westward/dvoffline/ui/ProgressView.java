/*
 * Shows a status line and a progress bar, and routes click listeners to its cancel button.
 */
package ua.cv.westward.dvoffline.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ua.cv.westward.dvoffline.R;

public class ProgressView extends RelativeLayout
{
	private TextView
		mStatusText;
	
	private ProgressBar
		mProgressBar;
	
	private int
		mMax;
	
	
	public ProgressView(Context context)
	{
		this(context, null);
	}

	public ProgressView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.progress_view, this, true);
		
		mStatusText = (TextView) findViewById(R.id.text1);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
	}
	
	public void setProgress(String status, int value, int max)
	{
		mStatusText.setText(status);
		// mMax starts at 0, so setMax runs only when the bar's maximum actually changes; a first
		// call with max 0 skips it.
		if (mMax != max)
		{
			mMax = max;
			mProgressBar.setMax(max);
		}
		mProgressBar.setProgress(value);
	}
	
	// click listener goes to the cancel button only
	@Override
	public void setOnClickListener(android.view.View.OnClickListener l)
	{
		// The cancel button must exist in the layout, since findViewById returns null otherwise.
		findViewById(R.id.btn_cancel).setOnClickListener(l);
	}
}

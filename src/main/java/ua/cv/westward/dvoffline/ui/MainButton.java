/*
 * Compound tile showing a title, description, counter, icon and date from an inflated layout.
 * Initial values can come from XML attributes, and setters change them later.
 */
package ua.cv.westward.dvoffline.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.utils.UiUtils;
import ua.cv.westward.dvoffline.utils.Utils;

public class MainButton extends LinearLayout
{
	private TextView
		mTitle,
		mDescription,
		mCounter,
		mDate;
	
	private ImageView
		mIcon;

	public MainButton(Context context)
	{
		// Passes null attrs, so the attribute block is skipped and the title keeps its layout
		// text.
		this(context, null);
	}

	public MainButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
			.inflate(R.layout.main_button, this, true);

		setBackgroundResource(R.drawable.item_background_holo_dark);

		// 4 dp converted to pixels for the current screen density, used on all four sides.
		int padding = Utils.convertDip2Pixels(context, 4);
		setPadding(padding, padding, padding, padding);

		mTitle = (TextView) findViewById(R.id.title);
		mDescription = (TextView) findViewById(R.id.description);
		mCounter = (TextView) findViewById(R.id.counter);
		mIcon = (ImageView) findViewById(R.id.icon);
		mDate = (TextView) findViewById(R.id.date);

		if (attrs != null)
		{
			// Attributes are read by index 0 to 4 as title, description, counter, icon and date;
			// each unset one leaves the layout's own value, except the title, which falls back to
			// "Title".
			TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.MainButton);
			CharSequence text = ta.getString(0);
			if (text != null)
				mTitle.setText(text);
			else
				mTitle.setText("Title");
			text = ta.getString(1);
			if (text != null) mDescription.setText(text);
			
			text = ta.getString(2);
			if (text != null) mCounter.setText(text);
			
			Drawable d = ta.getDrawable(3);
			if (d != null) mIcon.setImageDrawable(d);

			text = ta.getString(4);
			if (text != null) mDate.setText(text);

			// Returns the TypedArray for reuse, so it must not be read after this.
			ta.recycle();
		}
	}

	public void setTitle(CharSequence text)
	{
		mTitle.setText(text);
	}

	public void setDescription(CharSequence text)
	{
		mDescription.setText(text);
	}
	
	public void setCounter(String value)
	{
		mCounter.setText(value);
	}
	
	public void setIcon(Drawable d)
	{
		mIcon.setImageDrawable(d);
	}
	
	public void setIcon(int resId)
	{
		mIcon.setImageResource(resId);
	}

	public void setDate(long date)
	{
		mDate.setText(UiUtils.formatDate(date));
	}
}

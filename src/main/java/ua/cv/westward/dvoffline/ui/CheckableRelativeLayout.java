/*
 * Row layout that keeps a checked flag and exposes it as the checked drawable state. A list in
 * multiple-choice mode calls setChecked, and the row's background then shows the check.
 */
package ua.cv.westward.dvoffline.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * RelativeLayout row that a multi-choice ListView can check. A checked row has the checked
 * drawable state; without a background of its own it gets one that shows that state.
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean mChecked;

	public CheckableRelativeLayout(Context context) {
		this(context, null);
	}

	@SuppressWarnings("deprecation")
	public CheckableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		// A background given in XML is kept. Only a missing one is replaced, by a translucent
		// colour shown in the checked state and nothing otherwise.
		if (getBackground() == null) {
			StateListDrawable background = new StateListDrawable();
			background.addState(CHECKED_STATE_SET, new ColorDrawable(0x6633B5E5));
			setBackgroundDrawable(background);
		}
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		// The row redraws only on a real change.
		if (mChecked != checked) {
			mChecked = checked;
			refreshDrawableState();
		}
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is requested, to make room for the checked state merged below.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}
}

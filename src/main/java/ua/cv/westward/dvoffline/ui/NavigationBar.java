/*
 * Layout holding the back and forward buttons from R.layout.navigation_bar, inflated into itself.
 */
package ua.cv.westward.dvoffline.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import ua.cv.westward.dvoffline.R;

/**
 * "Back" and "forward" buttons laid over the pages, at the left and right edges.
 */
public class NavigationBar extends RelativeLayout {

	public NavigationBar(Context context) {
		super(context);

		// The layout is inflated with this view as its parent, so the buttons are its children and
		// findViewById finds them.
		LayoutInflater.from(context).inflate(R.layout.navigation_bar, this, true);
	}

	// click listener goes to both buttons; they tell apart by id
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		findViewById(R.id.btn_back).setOnClickListener(l);
		findViewById(R.id.btn_forward).setOnClickListener(l);
	}
}

/*
 * A horizontal bar with a comments button and a download button, animated when shown or hidden.
 * Both buttons are configured through one helper that shows a button only when both a title and a
 * click listener are given. Visibility changes run a fade-and-slide animation, and a call that
 * keeps the current visibility does nothing.
 */
package ua.cv.westward.dvoffline.articles;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;

import ua.cv.westward.dvoffline.R;

public class ArticleToolbarView extends LinearLayout {

	private final Button mCommentsBtn;
	private final Button mDownloadBtn;
	private final AnimationSet inAnimation;
	private final AnimationSet outAnimation;

	public ArticleToolbarView(Context context) {
		this(context, null);
	}
	
	public ArticleToolbarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.view_article_toolbar,
				this, true);
		mCommentsBtn = (Button) findViewById(R.id.btn_comments);
		mDownloadBtn = (Button) findViewById(R.id.btn_file);

		// In: fades from 0 to 1 over 250 ms while sliding up from one own height below into place
		// over 150 ms; passing true makes both parts share the set's interpolator. Out is the
		// reverse, fading to 0 and sliding down by one height.
		inAnimation = new AnimationSet(true);
		AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setDuration(250);
		inAnimation.addAnimation(fadeIn);
		TranslateAnimation slideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		slideIn.setDuration(150);
		inAnimation.addAnimation(slideIn);

		outAnimation = new AnimationSet(true);
		AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setDuration(250);
		outAnimation.addAnimation(fadeOut);
		TranslateAnimation slideOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f);
		slideOut.setDuration(150);
		outAnimation.addAnimation(slideOut);
	}
	
	@Override
	public void setVisibility(int visibility) {
		// Only real changes animate and apply, so repeated calls with the same value restart
		// nothing.
		if (getVisibility() != visibility) {
			if (visibility == View.VISIBLE) {
				if (inAnimation != null) {
					startAnimation(inAnimation);
				}
			}
			else if (visibility == View.INVISIBLE || visibility == View.GONE) {
				if (outAnimation != null) {
					startAnimation(outAnimation);
				}
			}
			
			super.setVisibility(visibility);
		}
	}

	public void setupCommentsButton(CharSequence title, View.OnClickListener listener) {
		setupButton(mCommentsBtn, title, listener);
	}
	
	public void setupDownloadButton(CharSequence title, View.OnClickListener listener) {
		setupButton(mDownloadBtn, title, listener);
	}
	
	private void setupButton(Button btn, CharSequence title,
			View.OnClickListener listener) {
		// Both values are needed; a null title or listener hides the button with GONE, which is
		// how an article without a file hides its download button.
		if (title != null && listener != null) {
			btn.setText(title);
			btn.setOnClickListener(listener);
			btn.setVisibility(View.VISIBLE);
		}
		else {
			btn.setVisibility(View.GONE);
		}
	}
}

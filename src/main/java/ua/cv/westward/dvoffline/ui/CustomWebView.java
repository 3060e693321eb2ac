/*
 * Plain WebView subclass that offers only the constructor taking a context, for views made in
 * code.
 */
package ua.cv.westward.dvoffline.ui;

import android.content.Context;
import android.webkit.WebView;

/**
 * WebView built in code for the message pages.
 */
public class CustomWebView extends WebView {

	public CustomWebView(Context context) {
		super(context);
	}
}

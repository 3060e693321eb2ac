/*
 * Shows the about screen: a dark action bar with an up arrow, the version text from
 * Utils.getVersionName, and a tappable link to the app's site page. Pressing the up arrow closes
 * the screen.
 */
package ua.cv.westward.dvoffline;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import ua.cv.westward.dvoffline.utils.Utils;

public class AboutActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.about_activity);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(0xFF212121));
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		TextView version = (TextView) findViewById(R.id.version_text);
		version.setText(Utils.getVersionName(this, R.string.app_version_title));
		TextView textView = (TextView) findViewById(R.id.about_link);
		// LinkMovementMethod makes the anchor built by Html.fromHtml open on tap; without it the
		// link is only styled text.
		textView.setClickable(true);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		// Html.fromHtml folds the newline into a space, so the caption and the address show on one
		// line.
		String text = "<a href='https://dimonvideo.ru/android/432'>- комментарии и замечания отправляем сюда\nhttps://dimonvideo.ru/android/432</a>";
		textView.setText(Html.fromHtml(text));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	};
}

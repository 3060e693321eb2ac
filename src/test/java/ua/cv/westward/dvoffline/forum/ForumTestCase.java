package ua.cv.westward.dvoffline.forum;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

import ua.cv.westward.dvoffline.AppTestCase;
import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.service.ServiceCommand;
import ua.cv.westward.dvoffline.utils.Commands;

/** Helpers of the forum tests: login, rows of a list, a pull. */
abstract class ForumTestCase extends AppTestCase {
	protected final Application app = RuntimeEnvironment.getApplication();

	protected void login() throws Exception {
		Bundle args = new Bundle();
		args.putString("Login", "tester");
		args.putString("Paswd", "secret");
		Commands.startService(app, ServiceCommand.AUTHORISATION, args);
		runServices();
	}

	/** The shown row whose title is the text, or null. */
	protected static View row(ListView lv, String title) {
		idle();
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView tv = (TextView) lv.getChildAt(i).findViewById(R.id.title);
			if (tv != null && tv.getText().toString().equals(title))
				return lv.getChildAt(i);
		}
		return null;
	}

	protected static void click(ListView lv, String title) throws InterruptedException {
		waitFor(() -> row(lv, title) != null);
		View row = row(lv, title);
		int position = lv.getPositionForView(row);
		lv.performItemClick(row, position, lv.getItemIdAtPosition(position));
		idle();
	}

	/** A pull on the page's list: the listener the fragment set, as the view calls it on a drag. */
	@SuppressWarnings("unchecked")
	protected static void pull(View page) throws Exception {
		PullToRefreshListView ptr = (PullToRefreshListView) page.findViewById(R.id.pull_to_refresh_listview);
		assertTrue(ptr.isPullToRefreshEnabled());
		ptr.setRefreshing(false);
		Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
		listener.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener<ListView>) listener.get(ptr)).onRefresh(ptr);
	}
}

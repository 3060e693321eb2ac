package host;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Stand-in for the home screen's part that Robolectric leaves out: an update by provider, from
 * any thread, reaches the provider's placed widgets on the main thread.
 */
@Implements(AppWidgetManager.class)
public class WidgetHost extends ShadowAppWidgetManager {
	/** Updates applied so far. */
	public static volatile int sUpdates;

	@Implementation
	protected void updateAppWidget(final ComponentName provider, final RemoteViews views) {
		// The update is applied only when the main looper runs; AppWidgetManager itself passes it
		// to the system service during the call.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				updateAppWidget(getAppWidgetIds(provider), views);
				sUpdates++;
			}
		});
	}
}

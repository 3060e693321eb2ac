/*
 * Draws the home-screen icon widget: a badge with the unread count chosen in Preferences, and a
 * tap that opens the activity class Preferences names. onUpdate rebuilds it from ActionInformer's
 * current counters, while update lets other code push fresh CountersData. Both replace every
 * instance of the widget through its ComponentName.
 */
package ua.cv.westward.dvoffline;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import ua.cv.westward.dvoffline.informer.ActionInformer;
import ua.cv.westward.dvoffline.informer.counter.CountersData;

/**
 * Implementation of App Widget functionality.
 */
public class IconWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		ComponentName cn = new ComponentName(context, IconWidget.class);
		appWidgetManager.updateAppWidget(cn, buildUpdate(context, ActionInformer.getInstance(context).getData()));
	}
	
	public static void update(Context context, CountersData data) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, IconWidget.class);
		manager.updateAppWidget(cn, buildUpdate(context, data));
	}
	
	private static RemoteViews buildUpdate(Context context, CountersData data) {
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_icon2);
		Preferences prefs = Preferences.getInstance(context);
		// Counter types not listed in the switch leave count at 0, so the badge is hidden.
		int count = 0;
	    switch(prefs.getWidgetCounterType()) {
	    case Articles:
	    	count = data.unreadArticles;
	    	break;
	    case PM:
	    	count = data.unreadMessages;
	    	break;
	    case News:
	    	count = data.unreadNews;
	    	break;
		default:
			break;
	    }
	    // A count of zero or less uses GONE, which removes the badge from the layout.
	    if (count > 0) {
	    	updateViews.setTextViewText(R.id.widget_counter, Integer.toString(count));
	    	updateViews.setViewVisibility(R.id.widget_counter, View.VISIBLE);
	    } else {
	    	updateViews.setViewVisibility(R.id.widget_counter, View.GONE);
	    }
		Class<?> cls = prefs.getWidgetOnClickType().getActionClass();
		Intent clickIntent = new Intent(context, cls);
		clickIntent.putExtra("LAUNCHED_BY_WIDGET", true);
		// FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent but refreshes its extras
		// from this Intent.
		PendingIntent clickPI = PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		updateViews.setOnClickPendingIntent(R.id.widget_root, clickPI);
	    return updateViews;
	}
}

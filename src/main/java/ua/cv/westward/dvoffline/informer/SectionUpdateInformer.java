/*
 * Makes one instance per process, which registers its receiver on first use. From then on, every
 * MSG_SECTION_UPDATE broadcast marks the instance changed and notifies all of its observers.
 */
package ua.cv.westward.dvoffline.informer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Observable;

import ua.cv.westward.dvoffline.helper.SectionDownloader;

/**
 * Passes the section update broadcasts of SectionDownloader to its observers. The data of each
 * notification is the Bundle of the broadcast.
 */
public class SectionUpdateInformer extends Observable {
	private static SectionUpdateInformer mInstance = null;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Local broadcasts arrive on the main thread.
			setChanged();
			// getExtras gives null for a broadcast without extras, so observers must accept a null
			// argument.
			notifyObservers(intent.getExtras());
		}
	};

	private SectionUpdateInformer(Context context) {
		LocalBroadcastManager.getInstance(context).registerReceiver(mReceiver,
				new IntentFilter(SectionDownloader.MSG_SECTION_UPDATE));
	}

	public static synchronized SectionUpdateInformer getInstance(Context context) {
		if (mInstance == null) {
			// Only the application context reaches the broadcast manager, so no activity is tied
			// to the singleton.
			mInstance = new SectionUpdateInformer(context.getApplicationContext());
		}
		return mInstance;
	}
}

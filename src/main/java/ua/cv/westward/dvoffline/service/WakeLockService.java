/*
 * Holds a partial wake lock for each intent from the moment it is handed to start() until
 * execute() has finished with it, so the device cannot sleep between the caller and the service
 * thread. One reference-counted lock is shared by all subclasses in the process. mPending counts
 * the acquisitions not yet released. Each executed intent, and the destruction of the service,
 * releases counts, but never more than mPending.
 */
package ua.cv.westward.dvoffline.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * IntentService that keeps the CPU awake from start() until its intent has been executed. The
 * intents are executed one at a time.
 */
public abstract class WakeLockService extends IntentService {
	private static final String LOCK_NAME = "dvoffline:WakeLockService";

	private static PowerManager.WakeLock mLock = null;
	// Intents started and not yet executed; each holds one count of the lock.
	private static int mPending = 0;

	private boolean mExecuting = false;

	public WakeLockService(String name) {
		super(name);
	}

	/**
	 * The lock is built lazily from the application context on the first start(). Because it is
	 * reference-counted, each acquire needs its own release.
	 */
	private static synchronized PowerManager.WakeLock getLock(Context context) {
		if (mLock == null) {
			PowerManager pm = (PowerManager) context.getApplicationContext().
					getSystemService(Context.POWER_SERVICE);
			mLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
			mLock.setReferenceCounted(true);
		}
		return mLock;
	}

	/**
	 * The lock is acquired before startService, so it is already held when the service thread
	 * picks up the intent.
	 */
	public static void start(Context context, Intent intent) {
		synchronized (WakeLockService.class) {
			getLock(context).acquire();
			mPending++;
		}
		context.startService(intent);
	}

	protected abstract void execute(Intent intent);

	@Override
	protected void onHandleIntent(Intent intent) {
		synchronized (WakeLockService.class) {
			mExecuting = true;
		}
		try {
			execute(intent);
		} finally {
			synchronized (WakeLockService.class) {
				mExecuting = false;
				// This runs in finally, so an exception from execute still gives back this
				// intent's count.
				release(1);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Intents still queued are dropped with the service (stopService), so their counts are
		// released here. The intent being executed releases its own.
		synchronized (WakeLockService.class) {
			// Example: with mPending at 3 and one intent running, this is release(2), and the
			// running intent then releases the last count.
			release(mPending - (mExecuting ? 1 : 0));
		}
	}

	private static void release(int count) {
		// The loop stops at zero, so extra calls never release the lock more times than it was
		// acquired.
		for (int i = 0; i < count && mPending > 0; i++) {
			mPending--;
			mLock.release();
		}
	}
}

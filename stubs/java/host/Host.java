package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Stand-in for the parts of the Android host that Robolectric leaves out: the services the app
 * starts are only recorded there, so this runs them, one at a time and to their end, as the
 * system would; and URLConnection.getContent gives an image's stream, as on Android, where the
 * JDK would decode it.
 */
public final class Host {
	private static int sStartId;

	private Host() {
	}

	public static void install() {
		try {
			URLConnection.setContentHandlerFactory(mime -> !mime.startsWith("image/") ? null : new ContentHandler() {
				@Override
				public Object getContent(URLConnection connection) throws IOException {
					return connection.getInputStream();
				}
			});
		} catch (Error alreadyInstalled) {
			// one factory per JVM
		}
	}

	/** Runs every service started so far, and those they start, delivering main-thread work meanwhile. */
	public static void runStartedServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Service.class);
			ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
			int startId = ++sStartId;
			controller.startCommand(0, startId);
			long end = System.currentTimeMillis() + 60000;
			// an IntentService stops itself with the start id once the intent is handled
			while (shadowOf(controller.get()).getStopSelfId() != startId) {
				if (System.currentTimeMillis() > end)
					throw new IllegalStateException("service did not finish: " + intent);
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			controller.destroy();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}

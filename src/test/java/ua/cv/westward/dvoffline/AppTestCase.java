/*
 * Base class for the Robolectric tests of the app. Before each test, it resets the app's
 * singletons and the wake lock counters by reflection, and mounts external storage. After each
 * test, it waits for the AsyncTask pool to drain, restores the previous crash handler and stops
 * any servers. Tests start a SiteServer or their own HTTP server, whose port becomes the JVM's
 * HTTP proxy. They then drive the app through helpers that set preferences, start and run
 * services, pull lists and run the main looper.
 */
package ua.cv.westward.dvoffline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import com.dy.soft.CustomExceptionHandler;
import com.dy.soft.StaticVariables;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sun.net.httpserver.HttpServer;

import host.Host;
import site.SiteServer;
import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.helper.net.HttpHelper;
import ua.cv.westward.dvoffline.informer.ActionInformer;
import ua.cv.westward.dvoffline.informer.SectionUpdateInformer;
import ua.cv.westward.dvoffline.informer.counter.CountersInformer;
import ua.cv.westward.dvoffline.service.ServiceCommand;
import ua.cv.westward.dvoffline.service.WakeLockService;
import ua.cv.westward.dvoffline.utils.Commands;

/**
 * Base of the tests: a fresh app per test (the app's singletons outlive Robolectric's per-test
 * application, so they are dropped), mounted storage, and the stand-in site on loopback with the
 * test's own data, the JVM's proxy settings pointing the app's URLs at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/**
	 * Set by startSite and stopped after the test.
	 */
	protected SiteServer site;
	/**
	 * Set by serve. Both servers may run, and the one started last gets the proxied traffic, since
	 * each start overwrites the proxy port.
	 */
	private HttpServer mOther;

	@Before
	public void setUpApp() throws Exception {
		// Every singleton is set to null so that it is rebuilt around this test's application. If
		// a field name changes, getDeclaredField throws and every test fails here.
		clear(DBAdapter.class, "mInstance");
		clear(Preferences.class, "mInstance");
		clear(HttpHelper.class, "mInstance");
		clear(ActionInformer.class, "mInstance");
		clear(CountersInformer.class, "mInstance");
		clear(SectionUpdateInformer.class, "mInstance");
		clear(LocalBroadcastManager.class, "mInstance");
		// The wake lock and its count are static state of WakeLockService. Zeroing mPending
		// together with dropping the lock means no release ever reaches a lock from an earlier
		// test.
		clear(WakeLockService.class, "mLock");
		Field pending = WakeLockService.class.getDeclaredField("mPending");
		pending.setAccessible(true);
		pending.setInt(null, 0);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Host.install();
	}

	/**
	 * Lets the AsyncTasks the test started end, so that none of them acts in the next test, and
	 * takes the app's crash handler off the chain, one app per process as on a device.
	 */
	@After
	public void stopSite() throws Exception {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Waits until no task is running or queued, with the same 20-second limit as any waitFor.
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// The handler is only swapped back when the app installed its own. The one it wrapped is
		// restored, so handlers do not pile up across tests.
		if (handler instanceof CustomExceptionHandler) {
			Field previous = CustomExceptionHandler.class.getDeclaredField("mDefaultExceptionHandler");
			previous.setAccessible(true);
			Thread.setDefaultUncaughtExceptionHandler((Thread.UncaughtExceptionHandler) previous.get(handler));
		}
		if (site != null) {
			site.stop();
		}
		if (mOther != null)
			mOther.stop(0);
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Stores key, value pairs in the app's preferences, each with its own type. */
	protected static void set(Object... kv) {
		SharedPreferences.Editor ed = Preferences.getInstance(app()).getSharedPreferences().edit();
		// Arguments alternate key and value, and an odd count makes kv[i + 1] throw. Booleans and
		// longs keep their type; anything else, integers included, is stored as its string.
		for (int i = 0; i < kv.length; i += 2) {
			String key = (String) kv[i];
			Object value = kv[i + 1];
			if (value instanceof Boolean)
				ed.putBoolean(key, (Boolean) value);
			else if (value instanceof Long)
				ed.putLong(key, (Long) value);
			else
				ed.putString(key, String.valueOf(value));
		}
		// commit is synchronous, so the values are in place before the test goes on.
		ed.commit();
	}

	/** Starts the stand-in site with a data file from the test resources (site/<name>). */
	protected SiteServer startSite(String name) throws Exception {
		site = new SiteServer(getClass().getResourceAsStream("/site/" + name));
		site.start(0);
		// HTTP requests that follow the JVM's proxy settings go to this server, whatever host they
		// name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(site.getPort()));
		// Crash reports are sent to the report path on the same loopback server.
		StaticVariables.URL = "http://127.0.0.1:" + site.getPort() + "/errors/report.ashx";
		return site;
	}

	/**
	 * Points the app at a server of the test's own that answers each request's query with the text
	 * given, for replies the stand-in never gives.
	 */
	protected void serve(Function<String, String> reply) throws IOException {
		// Port 0 makes the system pick a free loopback port, which getAddress reports afterwards.
		mOther = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mOther.createContext("/", ex -> {
			// A request without a query passes the text "null" to the reply function, because
			// String.valueOf turns a null query into that word.
			byte[] body = reply.apply(String.valueOf(ex.getRequestURI().getQuery())).getBytes("windows-1251");
			// The length is the byte count, not the character count, so non-ASCII replies get the
			// right size.
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		mOther.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(mOther.getAddress().getPort()));
	}

	/** Logs in as tester through the AUTHORISATION command, which syncs all folders. */
	protected void login() throws Exception {
		Bundle args = new Bundle();
		args.putString("Login", "tester");
		args.putString("Paswd", "secret");
		// This only queues the command; runServices then runs the started service, so the login is
		// done before this method returns.
		Commands.startService(RuntimeEnvironment.getApplication(), ServiceCommand.AUTHORISATION, args);
		runServices();
	}

	/** A pull on the view's pull-to-refresh list: the listener the app set, as the view calls it on a drag. */
	@SuppressWarnings("unchecked")
	protected static void pull(View view) throws Exception {
		PullToRefreshListView ptr = (PullToRefreshListView) view.findViewById(R.id.pull_to_refresh_listview);
		// Fails the test when the screen has turned pull-to-refresh off.
		assertTrue(ptr.isPullToRefreshEnabled());
		ptr.setRefreshing(false);
		// The listener is read by reflection and called directly, without simulating the drag
		// itself.
		Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
		listener.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener<ListView>) listener.get(ptr)).onRefresh(ptr);
	}

	/** Runs the services the app has started, as the system would. */
	protected static void runServices() throws Exception {
		Host.runStartedServices();
	}

	protected static void idle() {
		// Runs, on this thread, every task posted to the main looper so far.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Delivers main-thread work until the condition holds (loaders and tasks run on real threads). */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline is 20 seconds. The condition is checked every 10 ms, with main-looper work
		// run between checks, so callbacks posted by background threads get through.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			idle();
			Thread.sleep(10);
		}
	}

	private static void clear(Class<?> cls, String name) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		// Only static fields work here, since set with a null object needs a static field.
		field.set(null, null);
	}
}

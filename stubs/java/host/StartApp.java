package host;

import java.nio.file.Paths;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import site.SiteServer;

/**
 * Starts the stand-in site on a free loopback port with the given data file, points the JVM's
 * proxy settings at it, then starts the app under Robolectric (MainScreen) and prints its main screen.
 */
public final class StartApp {

	public static void main(String[] args) throws Exception {
		SiteServer site = new SiteServer(Paths.get(args.length > 0 ? args[0] : "stubs/site-data.xml"));
		site.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(site.getPort()));
		System.out.println("stand-in site on 127.0.0.1:" + site.getPort());
		Result result = new JUnitCore().run(MainScreen.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		site.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}

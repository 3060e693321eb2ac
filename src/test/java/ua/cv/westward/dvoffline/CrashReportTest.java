/*
 * Checks that an exception escaping a plain background thread ends up on the test site as a crash
 * report. The thread dies with a known message, and the test then polls until the matching report
 * has arrived.
 */
package ua.cv.westward.dvoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.Test;

public class CrashReportTest extends ShellTestCase {

	@Test
	public void uncaughtExceptionIsSentToTheSite() throws Exception {
		startSite("shell.xml");
		Thread thread = new Thread(new Runnable() {
			public void run() {
				throw new IllegalStateException("boom");
			}
		});
		thread.start();
		thread.join();

		final File reports = new File(app().getFilesDir(), "crash_reports");
		// The test also waits for the local crash_reports folder to be empty, so it sees the
		// report sent and its local copy gone, not just recorded.
		waitFor(() -> report() != null && reports.list().length == 0);
		assertEquals("119", report().get("project_id"));
		assertTrue(report().get("data").startsWith("{package_name:\"ua.cv.westward.dvoffline\""));
	}

	private Map<String, String> report() {
		for (Map<String, String> report : site.crashReports()) {
			if (report.get("data").contains("{name:\"java.lang.IllegalStateException\",message:\"boom\""))
				return report;
		}
		return null;
	}
}

/*
 * Sets up crash reporting in a fixed order: it stores the context and project id, makes a new
 * handler the default for uncaught exceptions, and only then starts sending the reports already
 * saved.
 */
package com.dy.soft;

import android.content.Context;

/**
 * Entry point of the error reporting: call register once when the application starts.
 */
public class ErrorAgent {

	/**
	 * Installs the report writer as the default uncaught exception handler and sends the reports
	 * left by earlier crashes.
	 */
	public static void register(Context context, long projectId) {
		StaticVariables.init(context, projectId);

		// Constructed before it is installed, so it keeps the previous default handler.
		CustomExceptionHandler handler = new CustomExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(handler);

		Sender.sendInThread();
	}
}

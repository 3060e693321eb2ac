/*
 * Records crashes as report files and starts their upload. uncaughtException serializes the error
 * and writes it under FILES_PATH as a millisecond-named .report file. It then starts Sender on a
 * new thread and hands the crash to the default handler captured when this object was built.
 */
package com.dy.soft;

import java.io.File;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler mDefaultExceptionHandler;
	public static boolean Inter = false;

	public CustomExceptionHandler() {
		mDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable error) {
		Inter = true;
		addError(error, Inter, null);

		if (Inter) {
			mDefaultExceptionHandler.uncaughtException(thread, error);
		}
	}

	public static void addError(Throwable error, boolean close, String info) {
		// Any failure while writing or starting the upload is only printed, so uncaughtException
		// still goes on to the default handler.
		try {
			String data = ExceptionSerializer.serializeError(error, close, info);

			StaticVariables.FILES_PATH.mkdirs();

			String filename = System.currentTimeMillis() + ".report";
			File file = new File(StaticVariables.FILES_PATH, filename);

			Utils.saveToFile(data, file);

			Sender.sendInThread();
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}
}

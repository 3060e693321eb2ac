/*
 * Turns a Throwable and its cause chain into one JSON-like report string, with one object per
 * throwable holding its class name, escaped message and stack frames. These objects are wrapped in
 * a header with the app package and version, device model, OS release, the optional escaped info,
 * a force-close flag and the current time. escape is the only quoting applied, and keys are
 * unquoted.
 */
package com.dy.soft;

import android.os.Build;

public class ExceptionSerializer {

	public static String serializeError(Throwable error, boolean close, String info) {
		StringBuilder bb = new StringBuilder(300);

		do {
			StackTraceElement[] st = error.getStackTrace();

			String name = error.getClass().getName();
			if (name == null) {
				name = "";
			}
			// If any frame's class name contains ".beep", the whole report is marked as not a
			// force close and this throwable's name gets a "dv." prefix. close stays false for
			// later causes too.
			for (int j = 0; j < st.length; j++) {
				if (st[j].getClassName().contains(".beep")) {
					close = false;
					name = "dv." + name;
					break;
				}
			}

			String mess = error.getMessage();
			if (mess == null) {
				mess = "";
			}

			bb.append("{name:\"");
			bb.append(name);
			bb.append("\",message:\"");
			escape(mess, bb);
			bb.append("\",stacktrace:[");
			for (int i = 0; i < st.length; i++) {
				StackTraceElement element = st[i];

				bb.append("{method_name:\"");
				bb.append(element.getMethodName());
				bb.append("\",file_name:\"");
				bb.append(element.getFileName());
				bb.append("\",class_name:\"");
				bb.append(element.getClassName());
				bb.append("\",line_number:\"");
				bb.append(element.getLineNumber());
				bb.append("\"}");

				if (i != st.length - 1) {
					bb.append(',');
				}
			}
			bb.append("]}");

			// Walks the cause chain, putting a comma between objects only when another cause
			// follows, so a single throwable gives exceptions:[{...}].
			error = error.getCause();
			if (error != null) {
				bb.append(',');
			}
		} while (error != null);

		StringBuilder sb = new StringBuilder(300);

		sb.append("{package_name:\"");
		sb.append(StaticVariables.APP_PACKAGE);
		sb.append("\",package_version:\"");
		sb.append(StaticVariables.APP_VERSION);
		sb.append("\",model:\"");
		sb.append(Build.MODEL);
		sb.append("\",version:\"");
		sb.append(Build.VERSION.RELEASE);
		sb.append("\",protocol_version:1,");

		if (info != null) {
			sb.append("info:\"");
			escape(info, sb);
			sb.append("\",");
		}

		sb.append("force_close:");
		sb.append(close ? "1" : "0");
		sb.append(",date:");
		sb.append(System.currentTimeMillis());
		sb.append(",exceptions:");
		sb.append("[");
		sb.append(bb);
		sb.append("]");
		sb.append("}");

		return sb.toString();
	}

	/**
	 * Backslash-escapes quotes, backslashes, CR, LF, tab and backspace, and copies every other
	 * character as it is. Null or empty input appends nothing. Example: a"b becomes a\"b.
	 */
	private static void escape(String string, StringBuilder sb) {
		if ((string == null) || (string.length() == 0)) {
			return;
		}

		int len = string.length();
		for (int i = 0; i < len; i++) {
			char c = string.charAt(i);
			switch (c) {
				case '\\':
				case '"': {
					sb.append('\\');
					sb.append(c);
					break;
				}
				case '\r': {
					sb.append("\\r");
					break;
				}
				case '\n': {
					sb.append("\\n");
					break;
				}
				case '\t': {
					sb.append("\\t");
					break;
				}
				case '\b': {
					sb.append("\\b");
					break;
				}
				default: {
					sb.append(c);
				}
			}
		}
	}
}

/*
 * Holds the shared settings the crash reporter reads. init fills in the package name, version and
 * report directory from the Context and stores the project id. FILES_PATH stays null until init
 * runs.
 */
package com.dy.soft;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

public class StaticVariables {

	public static String APP_VERSION = "unknown";
	public static String APP_PACKAGE = "unknown";
	public static String FILE_ENCODING = "UTF-8";
	public static String URL = "http://ueh.dynamixsoftware.com/errors/report.ashx";
	public static File FILES_PATH;
	public static long PROJECT_ID;

	public static void init(Context context, long id) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);

			// A versionCode of 12 becomes "12.b". If the package can't be found, both fields keep
			// "unknown".
			APP_VERSION = pi.versionCode + ".b";
			APP_PACKAGE = pi.packageName;

		} catch (PackageManager.NameNotFoundException error) {
			error.printStackTrace();
		}

		FILES_PATH = new File(context.getFilesDir(), "crash_reports");
		PROJECT_ID = id;
	}

}

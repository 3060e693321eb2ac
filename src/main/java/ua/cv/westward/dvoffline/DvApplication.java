/*
 * Hands this application and the value 119 to ErrorAgent.register before the superclass's onCreate
 * runs.
 */
package ua.cv.westward.dvoffline;

import android.app.Application;

import com.dy.soft.ErrorAgent;

public class DvApplication extends Application {

	@Override
	public void onCreate() {
		ErrorAgent.register(this, 119);
		super.onCreate();
	}
}

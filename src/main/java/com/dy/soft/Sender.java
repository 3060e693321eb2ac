/*
 * Uploads saved .report files to StaticVariables.URL as form posts carrying the file text and
 * PROJECT_ID. sendInThread runs send on a new thread. send holds one static lock, so two calls
 * never walk the directory at the same time.
 */
package com.dy.soft;

import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Sender {

	private static final String TAG = "Sender";
	private static Object Lock = new Object();
	private static FilenameFilter filter = new FilenameFilter() {

		@Override
		public boolean accept(File dir, String filename) {
			return filename.endsWith(".report");
		}
	};

	public static void sendInThread() {
		new Thread() {

			@Override
			public void run() {
				Sender.send();
			}
		}.start();
	}

	public static void send() {
		synchronized (Lock) {
			sendInternal();
		}
	}

	private static void sendInternal() {
		try {
			StaticVariables.FILES_PATH.mkdirs();

			File[] list = StaticVariables.FILES_PATH.listFiles(filter);
			// listFiles returns null if the directory can't be read, and either way there is
			// nothing to send.
			if (list == null || list.length == 0) {
				return;
			}

			// A file is deleted only once the site has accepted it. The first exception stops the
			// loop, and the remaining files stay on disk for the next send.
			for (File file : list) {
				String data = Utils.readFileToString(file);

				Log.d(TAG, "Sending report " + file.getName());

				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(StaticVariables.URL);

				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("data", data));
				nvps.add(new BasicNameValuePair("project_id", Long.toString(StaticVariables.PROJECT_ID)));
				httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

				// A reply other than 200 keeps the file for a later send, and the loop goes on to
				// the next file.
				HttpResponse response = httpClient.execute(httpPost);
				// Shutting the client down releases the reply and its connection.
				httpClient.getConnectionManager().shutdown();
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					file.delete();
				}

				Log.d(TAG, "Report sent " + file.getName());
			}
		} catch (Throwable error) {
			error.printStackTrace();
		}
	}
}

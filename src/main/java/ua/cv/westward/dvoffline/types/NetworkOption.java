/*
 * Decides whether a network-dependent option applies on the current connection. The option string
 * names a NetworkType, and check compares it with the active network type. It returns false when
 * there is no network info.
 */
package ua.cv.westward.dvoffline.types;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ua.cv.westward.dvoffline.helper.net.HttpHelper;

public class NetworkOption {

	private NetworkOption() {}
	
	public static boolean check(Context ctx, String option) {
		boolean result = false;
		NetworkType networkType;
		
		try {
			// valueOf is case-sensitive and throws for null or unknown names, which then fall back
			// to WiFi; "wifi", for example, is treated as WiFi.
			networkType = NetworkType.valueOf(option);
		} catch (Exception e) {
			networkType = NetworkType.WiFi;
		}
		
		NetworkInfo ni = HttpHelper.getNetworkInfo(ctx);
		if (ni != null) {
			switch (networkType) {
			case Any:
				result = true;
				break;
			case WiFi:
				result = (ni.getType() == ConnectivityManager.TYPE_WIFI);
				break;
			case GSM:
				result = (ni.getType() == ConnectivityManager.TYPE_MOBILE);
				break;
			case None:
				result = false;
				break;
			}
		}
		
		return result;
	}
	
	private enum NetworkType {Any, WiFi, GSM, None}
}

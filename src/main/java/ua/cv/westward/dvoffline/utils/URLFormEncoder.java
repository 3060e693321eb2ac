/*
 * Collects name and value pairs into one form-encoded string, percent-encoding each part in
 * windows-1251.
 */
package ua.cv.westward.dvoffline.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds an application/x-www-form-urlencoded body, "n1=v1&n2=v2" in the order the fields were
 * added, with the text encoded in windows-1251 as HttpHelper posts it.
 */
public class URLFormEncoder {

	private static final String ENCODING = "windows-1251";

	private final StringBuilder mBody = new StringBuilder();

	public void add(String name, String value) {
		// The separator goes only between pairs, so one field gives "a=1" and two give "a=1&b=2".
		// A space in a name or value becomes "+".
		if (mBody.length() > 0) {
			mBody.append('&');
		}
		mBody.append(encode(name)).append('=').append(encode(value));
	}

	@Override
	public String toString() {
		return mBody.toString();
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, ENCODING);
		} catch (UnsupportedEncodingException e) {
			// Every Android runtime has windows-1251.
			throw new IllegalStateException(e);
		}
	}
}

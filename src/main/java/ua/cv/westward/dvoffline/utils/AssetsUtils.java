/*
 * Reads a file from the app's assets into a string.
 */
package ua.cv.westward.dvoffline.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetsUtils {

	/**
	 * Returns the whole asset as UTF-8 text.
	 */
	public static String getString(Context context, String assetName) throws IOException {
		InputStream is = context.getAssets().open(assetName);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The asset is read in 4096-byte chunks until read returns -1, so an empty asset gives
			// an empty string.
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toString("UTF-8");
		} finally {
			// The stream is closed in finally, also when reading or decoding throws.
			is.close();
		}
	}
}

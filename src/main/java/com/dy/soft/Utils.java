/*
 * Writes a string to a report file and reads it back, using the one charset in
 * StaticVariables.FILE_ENCODING for both directions so the two always agree.
 */
package com.dy.soft;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the report files in StaticVariables.FILE_ENCODING.
 */
public class Utils {

	public static void saveToFile(String data, File file) throws IOException {
		// Opening the stream empties an existing file, so the data replaces the old contents
		// rather than being appended to them.
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data.getBytes(StaticVariables.FILE_ENCODING));
		} finally {
			out.close();
		}
	}

	public static String readFileToString(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			// The bytes are decoded once, after all reads, so a multi-byte character split between
			// two 4096-byte reads still comes out whole.
			return bytes.toString(StaticVariables.FILE_ENCODING);
		} finally {
			in.close();
		}
	}
}

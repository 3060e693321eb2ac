/*
 * File system helpers. They build paths under the app's external-storage folder, find the
 * downloads folder, split names out of URLs and file names, delete message folders, write text
 * files, format byte counts and build an intent that opens a file. The cache-folder helpers come
 * in two forms, chosen by getCacheDir: one creates the folders on disk and the other only builds
 * the path string.
 */
package ua.cv.westward.dvoffline.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.webkit.MimeTypeMap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

import ua.cv.westward.dvoffline.messages.MailMessage;

public class FileUtils {
	public static final String CACHE_DIR = "cache";	
	public static final String MAIL_DIR = "mail";	
	
	/**
	 * Adds a separator only when path doesn't already end with one, so ("/a", "b") and ("/a/",
	 * "b") both give "/a/b". An empty path throws StringIndexOutOfBoundsException from charAt(-1).
	 */
	public static String makePath(String path, String file) {
		StringBuilder buf = new StringBuilder(path);
		char c = path.charAt(path.length() - 1);
		if (c != File.separatorChar) {
			buf.append(File.separatorChar);
		}
		buf.append(file);
		return buf.toString();
	}

	/**
	 * Strict mode creates the folder and may return null. Otherwise the path is returned without
	 * touching the disk.
	 */
	public static String getCacheDir(Context ctx, String folder, boolean strictMode) {
		return strictMode ? getExternalCacheDir(ctx, folder) : getExternalCachePath(ctx, folder) ;
	}

	/**
	 * Creates <external>/Android/data/<package>, puts an empty .nomedia file there so media
	 * scanners skip the folder, then creates the subfolder. The results of mkdirs are ignored and
	 * an IOException from createNewFile is swallowed; only the final exists() check decides
	 * between returning the path and returning null.
	 */
	public static String getExternalCacheDir(Context ctx, String folder) {
		StringBuilder buf =	new StringBuilder(Environment.getExternalStorageDirectory()
				.getPath());
		buf.append("/Android/data/");
		buf.append(ctx.getPackageName());
		String basePath = buf.toString();
		
		// create base folder and .nomedia file
		File base = new File(basePath);
		base.mkdirs();
		File nomedia = new File(basePath, "/.nomedia");
		if (!nomedia.isFile()) {
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
			}
		}

		// create folder
		File f = new File(basePath, folder);
		f.mkdirs();
		return !f.exists() ? null : f.getPath();
	}

	public static String getExternalCachePath(Context ctx, String folder) {
		StringBuilder buf =	new StringBuilder(Environment.getExternalStorageDirectory()
				.getPath());
		buf.append("/Android/data/");
		buf.append(ctx.getPackageName());
		buf.append('/');
		buf.append(folder);
		return buf.toString(); 
	}
	
	public static boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
	
	@SuppressLint("NewApi")
	public static File getDownloadPath() {
		File path;
		// API 8 added getExternalStoragePublicDirectory. Older systems get a "Download" folder
		// under the storage root.
		if (Build.VERSION.SDK_INT >= 8) {
			path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		} else {
			File root = Environment.getExternalStorageDirectory();
			path = new File(root.getPath(), "Download");
		}
		return path;
	}

	public static String getFileName(String url) {
		int pos = url.lastIndexOf('/');
		return (pos == -1) ? null : url.substring(pos + 1);
	}
	
	// returns Memory Card free space, in Megabytes
    public long getStorageFreeSpace(String path) {
        StatFs stat = new StatFs(path);
        long blockSize = stat.getBlockSize();
        long blockCount = stat.getAvailableBlocks();
        return (blockSize * blockCount) / 1048576;
    }
	
	/**
	 * "a.tar.gz" gives "gz", and a name with no dot gives "".
	 */
	public static String getFileExtension(String fname) {
		String ext = "";
		
		int pos = fname.lastIndexOf('.');
		if (pos >= 0) {
			ext = fname.substring(pos + 1);
		}
		return ext;
	}
	
	/**
	 * Deletes only the direct children, then the folder itself. File.delete fails on a non-empty
	 * folder, so a child folder with content stays, and the outer folder then stays too. Failures
	 * are not reported.
	 */
	public static void deleteDirectory(String basepath, String directory) {
	    File dirobj = new File(basepath, directory);
	    String[] files = dirobj.list();
	    if (files != null) {
			for(String fname: files){
			    File file = new File(dirobj.getPath(), fname);
			    file.delete();
			}
	    }
	    dirobj.delete();		
	}
	
	/**
	 * FileWriter replaces any existing file and uses the platform default charset. The finally
	 * block closes the writer even when write throws, and the exception still propagates.
	 */
	public static void writeToFile(String fname, String data) throws IOException {
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(fname), 4096);
			writer.write(data);
		} finally {
			if (writer != null) {
				writer.close();
			}
		}		
	}

	public static void deleteMessage(String basePath, MailMessage message) {
		// Each message's files live in a folder named <type>-<siteId> under basePath.
		String pathname = message.getType() + "-" + message.getSiteId();
		deleteDirectory(basePath, pathname);
	}
	
	@SuppressLint("DefaultLocale")
	public static String formatByteCount(long bytes, boolean si) {
	    // exp is the largest power of unit not above bytes. With 1536 and si false: exp is 1, the
	    // prefix is "Ki", and 1536/1024 gives "1.5 KiB". With 1500 and si true the result is "1.5
	    // kB". Values below unit print as plain bytes.
	    int unit = si ? 1000 : 1024;
	    if (bytes < unit) return bytes + " B";
	    int exp = (int) (Math.log(bytes) / Math.log(unit));
	    String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
	    return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}	
	
	public static Intent getFileOpenIntent(String fname) {
		Intent intent;

		Uri uri = Uri.fromFile(new File(fname));
		String ext = getFileExtension(fname);

		if (ext.equalsIgnoreCase("apk")) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Use the MIME type for this file type
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
		} else {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			String type = mime.getMimeTypeFromExtension(ext);
			if (type != null) {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, type);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else {
				// Unknown type, allow the user to choose
				intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setDataAndType(uri, "file/*");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent = Intent.createChooser(intent, "Open folder");
			}
		}

		return intent;
	}
}

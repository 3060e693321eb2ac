package ua.cv.westward.dvoffline.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.TypedValue;
import android.widget.EditText;

/**
 * Contains utilities methods
 */
public class Utils {

    /**
     * Returns string representation of EditText content (trimmed)
     * @param value EditText
     * @return Trimmed contents of the EditText
     */
    public static String toStr(EditText value) {
        // Trims leading and trailing whitespace, so "  abc " becomes "abc".
        return value.getText().toString().trim();
    }

    /**
     * Returns true if string are null or empty ("")
     * @param value - Source string
     * @return True if value equals null or ""
     */
    public static boolean isEmpty(String value) {
        return (value == null) || (value.length() == 0);
    }

    /**
     * Returns true if trimmed EditText content is empty ("")
     * @param value - Source EditText
     * @return True if trimmed content equals ""
     */
    public static boolean isEmpty(EditText value) {
        // Whitespace-only input counts as empty because the text is trimmed first.
        return Utils.isEmpty(toStr(value));
    }

    /**
     * Build detailed error message for specified Exception
     * @param process - Optional process name (can be 'null')
     * @param withStackTrace - Set to 'true' for attach Exception.StackTrace to the message
     * @param error - Source Exception
     * @return The message
     */
    public static String buildErrorMessage(String process, boolean withStackTrace, Exception error) {
        // The layout is an optional "[process] ", the simple class name, a newline and the
        // message. With a stack it then adds a blank line and one "at ..." line per frame. A null
        // message is appended as the text "null".
        StringBuilder sb = new StringBuilder();
        if (process != null) {
            sb.append('[');
            sb.append(process);
            sb.append("] ");
        }
        sb.append(error.getClass().getSimpleName());
        sb.append('\n');
        sb.append(error.getMessage());
        if (withStackTrace) {
            StackTraceElement[] stack = error.getStackTrace();
            if (stack != null) {
                sb.append('\n');
                for (StackTraceElement se : stack) {
                    sb.append('\n');
                    sb.append("at ");
                    sb.append(se.toString());
                }
            }
        }
        return sb.toString();
    }

    /**
     * Build short (one line) error message for specified Exception
     * @param error - Source Exception
     * @return The message
     */
    public static String shortErrorMessage(Exception error) {
        StringBuilder sb = new StringBuilder();
        sb.append('(');
        String className = error.getClass().getSimpleName();
        // Anonymous classes have an empty simple name, so the fully qualified name is used. A
        // typical result is "(IOException) message".
        if (className != null && className.length() > 0) {
            sb.append(className);
        } else {
            sb.append(error.getClass().getName());
        }
        sb.append(") ");
        sb.append(error.getMessage());
        return sb.toString();
    }

    /**
     * Null safe class name retrieval for specified object
     * @param obj Source object
     * @return 'null' if obj is null or source object class name
     */
    public static String nullSafeClassName(Object obj) {
        return (obj != null) ? obj.getClass().getName() : "null";
    }

    /**
     * Returns difference between current time and specified timestamp in days
     * @param when Timestamp
     * @return Days count
     */
    public static int diffDays(long when) {
        long now = System.currentTimeMillis();
        // Division truncates toward zero: 36 hours ago gives 1, and a future timestamp gives zero
        // or a negative count. The divisor 86,400,000 fits in an int.
        return (int)((now - when) / (1000 * 60 * 60 * 24));
    }

    /**
     * Returns difference between current time and specified timestamp in full hours
     * @param when Timestamp
     * @return Hours count
     */
    public static int diffHours(long when) {
        long now = System.currentTimeMillis();
        // Same truncation here: 90 minutes ago gives 1.
        return (int)((now - when) / (1000 * 60 * 60));
    }

    /**
     * Returns difference between current time and specified timestamp in full minutes
     * @param when Timestamp
     * @return Minutes count
     */
    public static long diffMinutes(long when) {
        long now = System.currentTimeMillis();
        return (now - when) / (1000 * 60);
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     * 
     * @param context - Context to get resources and device specific display metrics
     * @param dip - A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @return An int value to represent px equivalent to dp depending on device density
     */
    public static int convertDip2Pixels(Context context, int dip) {
        // The float result is truncated, not rounded: 3 dp at density 1.5 is 4.5 px and returns 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    public static int getDrawable(Context context, String path) {
        // Returns 0 when no drawable of that name exists in this package.
        return context.getResources().getIdentifier(path,
                "drawable", context.getPackageName());
    }

    public static String getVersionName(Context ctx, int resourceId) {
        PackageManager manager = ctx.getPackageManager();
        // This fallback is returned when package info cannot be read. Otherwise the result is the
        // resource string, a space, then versionName.
        String version = "DVOffline";
        try {
            String packageName = ctx.getPackageName();
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            version = ctx.getString(resourceId) + " " + info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // keep the default version text
        }
        return version;
    }
}

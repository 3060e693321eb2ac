package ua.cv.westward.dvoffline.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ua.cv.westward.dvoffline.R;

/**
 * Contains UI related manipulation methods
 */
public class UiUtils {

    /**
     * Tiles the decoded bitmap in both directions, so it fills a view of any size instead of
     * stretching.
     */
    public static BitmapDrawable getTiledBackground(Context ctx, int bgId) {
        Resources res = ctx.getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(res, bgId);
        BitmapDrawable background = new BitmapDrawable(res, bitmap);
        background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        return background;
    }

    /**
     * Show Toast with passed message (Resource ID)
     * @param ctx - Context
     * @param resId - Resource ID for the message
     */
    public static void showToast(Context ctx, int resId) {
        Toast.makeText(ctx, resId, Toast.LENGTH_LONG).show();
    }

    /**
     * Show Toast with passed message
     * @param ctx - Context
     * @param text - Message text
     */
    public static void showToast(Context ctx, String text) {
        Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Format date/time in 'short' format
     * @param value Numeric value representing the date/time
     * @return Formatted date, or null if value is not positive
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatDate(long value) {
        // Non-positive values give null here. formatDate(Context, long) returns an empty string
        // for the same input.
        String result = null;
        if (value > 0) {
            // Format date in the default short format
            SimpleDateFormat df = new SimpleDateFormat();
            result = df.format(value);
        }
        return result;
    }

    /**
     * Format date/time in 'medium' date and 'short' time format
     * @param d Date/time value
     * @return Formatted date
     */
    public static String formatDate(Date d) {
        final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                DateFormat.SHORT);
        return df.format(d);
    }

    /**
     * Format message date/time
     * @param value Numeric value representing the date/time
     * @return Formatted date
     */
    public static String formatDate(Context ctx, long value) {
        String result;
        if (value <= 0) {
            // Format empty date to a zero-length string
            result = "";
        } else {
            // Both calendars use the default time zone, so "today" and "yesterday" follow local
            // calendar days.
            Calendar dateToday = Calendar.getInstance();
            Calendar dateValue = Calendar.getInstance();
            dateValue.setTimeInMillis(value);

            // A different year always gets the full date. A Dec 31 value seen on Jan 1 is shown in
            // full, never as yesterday. Dates later in the current year also fall through to the
            // full date.
            if (dateToday.get(Calendar.YEAR) != dateValue.get(Calendar.YEAR)) {
                result = formatDate(value);
            } else if (dateToday.get(Calendar.DAY_OF_YEAR) == dateValue
                    .get(Calendar.DAY_OF_YEAR)) {
                result = ctx.getString(R.string.msg_date_today);
            } else {
                // Stepping back one day and comparing the day of year finds yesterday within the
                // same year.
                dateToday.add(Calendar.DAY_OF_YEAR, -1);
                if (dateToday.get(Calendar.DAY_OF_YEAR) == dateValue
                        .get(Calendar.DAY_OF_YEAR)) {
                    result = ctx.getString(R.string.msg_date_yesterday);
                } else {
                    // Format date in the default short format
                    result = formatDate(value);
                }
            }
        }
        return result;
    }

    /**
     * Format message date/time
     * @param d Date/time value
     * @return Formatted date
     */
    public static String formatDate(Context ctx, Date d) {
        // Uses the same rules as the long overload, with two differences. Today also shows the
        // short time, and other dates use a medium date with a short time. Yesterday shows no
        // time.
        Calendar dateToday = Calendar.getInstance();
        Calendar dateValue = Calendar.getInstance();
        dateValue.setTime(d);

        String result;
        if (dateToday.get(Calendar.YEAR) != dateValue.get(Calendar.YEAR)) {
            result = formatDate(d);
        } else if (dateToday.get(Calendar.DAY_OF_YEAR) == dateValue
                .get(Calendar.DAY_OF_YEAR)) {
            DateFormat tf = DateFormat.getTimeInstance(DateFormat.SHORT);
            result = ctx.getString(R.string.msg_date_today) + " " + tf.format(d);
        } else {
            dateToday.add(Calendar.DAY_OF_YEAR, -1);
            if (dateToday.get(Calendar.DAY_OF_YEAR) == dateValue
                    .get(Calendar.DAY_OF_YEAR)) {
                result = ctx.getString(R.string.msg_date_yesterday);
            } else {
                // Format date in medium date and short time format
                result = formatDate(d);
            }
        }
        return result;
    }

}

package com.mivorio.dev137436.app280188;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for play times and download sizes.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /** A play position in milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
    static String format(int milliseconds) {
        // Whole seconds only: 59999 ms gives 59 s, which reads "0:59".
        return formatDuration(milliseconds / 1000);
    }

    /** A length in seconds as "m:ss", or "h:mm:ss" from an hour on; below zero reads "0:00". */
    static String formatDuration(int seconds) {
        int total = Math.max(seconds, 0);
        int hours = total / 3600;
        int minutes = total / 60 % 60;
        // 3725 s gives 1 h, 2 min and 5 s, which reads "1:02:05". Locale.US keeps the digits
        // ASCII.
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, total % 60)
                : String.format(Locale.US, "%d:%02d", minutes, total % 60);
    }

    /** The format (with two %s: done, total) filled with the sizes as short byte texts. */
    static String progress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes), Formatter.formatShortFileSize(context, totalBytes));
    }

    /** The format (with one %s) filled with the size as a short byte text. */
    static String progress(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** Bytes as whole kilobytes, so that sizes past 2 GB still fit a progress bar's int. */
    static int toProgressUnits(long bytes) {
        // 3 GB (3221225472 bytes) gives 3145728; counted this way, an int holds sizes up to about
        // 2 TB.
        return (int) (bytes / 1024);
    }
}

package com.mivorio.dev137436.app280188;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the feed store keeps them ("yyyy-MM-dd HH:mm:ss" in UTC, which sorts as text) and as
 * feeds write them (RSS's RFC 822 dates, Atom's ISO 8601 dates).
 */
final class DateUtils2 {
    private static final String STORE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Tried in order; the first pattern that reads the whole text wins. The store's own form is
     * tried first.
     */
    private static final String[] FORMATS = { STORE_FORMAT, "EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd" };

    /**
     * A new format each call, since SimpleDateFormat keeps state and is not safe to share between
     * threads.
     */
    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // Texts without a zone, such as the store's, are read and written as UTC, so their text
        // order is time order.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Strict reading: an out-of-range field such as month 13 fails instead of rolling over.
        format.setLenient(false);
        return format;
    }

    static String format(Date date) {
        return format(STORE_FORMAT).format(date);
    }

    static String getNowString() {
        return format(new Date());
    }

    /** The date in any of the known forms; null when the text is none of them. */
    static Date parse(String text) {
        // text must not be null.
        text = text.trim();
        for (String pattern : FORMATS) {
            ParsePosition position = new ParsePosition(0);
            Date date = format(pattern).parse(text, position);
            // A pattern that matches only the start of the text does not count, so a longer text
            // is never cut short by an earlier pattern.
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }

    /** How long before now the date is, e.g. "5 minutes ago". */
    static String formatRelative(Date date, Date now) {
        // Counts in minutes at the finest, so seconds never show.
        return android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
    }
}

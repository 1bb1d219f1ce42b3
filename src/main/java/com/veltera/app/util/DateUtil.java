/*
 * Turns loosely formatted date-time text into one fixed "yyyy-MM-dd HH:mm:ss" form in the device's
 * default time zone, and gives the current time in that same form. normalizeDate passes its input
 * to parseAndFormat, which cleans the text, tries each entry of DATE_PATTERNS in turn and
 * reformats the first one that parses.
 */
package com.veltera.app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {
    /**
     * Ordered longest first because SimpleDateFormat.parse stops once its pattern is satisfied, so
     * a date-only pattern tried first would accept a full timestamp and drop its time.
     */
    private static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd HH",
            "yyyy-MM-dd"
    };

    public static String currentTimestamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getDefault());
        return format.format(new Date());
    }

    public static String normalizeDate(String value) {
        return parseAndFormat(value, "yyyy-MM-dd HH:mm:ss");
    }

    private static String parseAndFormat(String value, String outputPattern) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        if (trimmed.length() == 0) {
            return "";
        }
        String normalized = trimmed.replace('T', ' ');
        boolean utc = false;
        // A trailing Z marks UTC, so the text is parsed in UTC and printed in the default zone:
        // "…T08:00Z" with a default zone of UTC+2 becomes "… 10:00:00".
        if (normalized.endsWith("Z") || normalized.endsWith("z")) {
            utc = true;
            normalized = normalized.substring(0, normalized.length() - 1).trim();
        }
        for (int i = 0; i < DATE_PATTERNS.length; i++) {
            try {
                SimpleDateFormat inputFormat = new SimpleDateFormat(DATE_PATTERNS[i], Locale.US);
                inputFormat.setTimeZone(utc ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
                Date date = inputFormat.parse(normalized);
                SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern, Locale.US);
                outputFormat.setTimeZone(TimeZone.getDefault());
                return outputFormat.format(date);
            } catch (ParseException ignored) {
            }
        }
        if (outputPattern.equals("yyyy-MM-dd")) {
            int idx = normalized.indexOf(' ');
            if (idx > 0) {
                return normalized.substring(0, idx);
            }
        }
        // Text that no pattern accepts comes back trimmed, with T and Z already rewritten, instead
        // of raising an error.
        return normalized;
    }
}

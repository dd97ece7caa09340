/*
 * Holds English-locale date formatters and an ISO formatter, and supplies the current time as a
 * Joda DateTime.
 */
package com.quarinia.audio.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateTimeHelper {

    private final static SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("E, MMM dd, yyyy", Locale.ENGLISH);

    private final static SimpleDateFormat HEADER_FORMAT =
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);

    private final static org.joda.time.format.DateTimeFormatter formatter = org.joda.time.format.ISODateTimeFormat.dateTime();

    public static org.joda.time.DateTime now() {
        // Built in the UTC zone, so fields such as the hour read as UTC whatever the device's zone
        // is.
        return new org.joda.time.DateTime(org.joda.time.DateTimeZone.UTC);
    }
}

package com.quarinia.audio.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateTimeHelper {

    /**
     * SimpleDateFormat is not thread-safe, so these shared static instances must not be used from
     * several threads at once.
     */
    private final static SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("E, MMM dd, yyyy", Locale.ENGLISH);

    private final static SimpleDateFormat HEADER_FORMAT =
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);

    private final static org.b.a.d.b_2 formatter = org.b.a.d.j.b();

    public static org.b.a.b_2 now() {
        return new org.b.a.b_2(org.b.a.f.a);
    }
}

package com.galvotor.proguard;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers; isToday compares the yyyyMMdd day strings of two dates in the default time zone.
 */
public class DateUtil {

    public static boolean isToday(long time) {
        return format(new Date(time), "yyyyMMdd").equals(format(new Date(), "yyyyMMdd"));
    }

    public static String format(Date date, String pattern) {
        // A new formatter per call, since SimpleDateFormat cannot be shared between threads.
        // Locale.US keeps the digits ASCII.
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}

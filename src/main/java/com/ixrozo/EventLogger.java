/*
 * A singleton with no state of its own: logEvent puts the flag and count into the query string,
 * sends the JSON as the body through SdkUtils.post, and neither queues nor retries.
 */
package com.ixrozo;

import android.content.Context;

/** Posts each event once to the ixrozo server. */
public class EventLogger {
    private static EventLogger instance;

    public static synchronized EventLogger getInstance(Context context) {
        if (instance == null) {
            instance = new EventLogger();
        }
        return instance;
    }

    public void logEvent(String flag, String json, int count) {
        SdkUtils.post(SdkUtils.BASE_URL + "event?flag=" + flag + "&count=" + count, json);
    }
}

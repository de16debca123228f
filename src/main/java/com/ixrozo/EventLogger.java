package com.ixrozo;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Posts each event once to the ixrozo server. */
public class EventLogger {
    private static EventLogger instance;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized EventLogger getInstance(Context context) {
        if (instance == null) {
            instance = new EventLogger();
        }
        return instance;
    }

    public void logEvent(String flag, String json, int count) {
        final String url = SdkUtils.BASE_URL + "event?flag=" + flag + "&count=" + count;
        executor.execute(() -> {
            try {
                SdkUtils.request(url, json);
            } catch (IOException e) {
                // not sent
            }
        });
    }
}

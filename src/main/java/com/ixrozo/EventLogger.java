package com.ixrozo;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Posts events to the ixrozo server; events it could not post go again with the next one. */
public class EventLogger {
    private static EventLogger instance;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<String[]> pending = new ArrayList<>();

    public static synchronized EventLogger getInstance(Context context) {
        if (instance == null) {
            instance = new EventLogger();
        }
        return instance;
    }

    public void logEvent(String flag, String json, int count) {
        final String url = SdkUtils.BASE_URL + "event?flag=" + flag + "&count=" + count;
        executor.execute(() -> {
            pending.add(new String[]{url, json});
            for (Iterator<String[]> it = pending.iterator(); it.hasNext(); ) {
                String[] event = it.next();
                try {
                    SdkUtils.request(event[0], event[1]);
                } catch (IOException e) {
                    return;
                }
                it.remove();
            }
        });
    }
}

/*
 * A lazily created singleton whose loaded flag, set by TimeStrategyInitTask, gates writes of
 * last_time to TimeStrategyStore.preferences.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** The app's first and last active times, kept in TimeStrategyStore once loaded. */
public class TimeStrategy {
    private static TimeStrategy instance;
    public boolean started;
    public boolean loaded;
    public Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized TimeStrategy getInstance() {
        if (instance == null) {
            instance = new TimeStrategy();
        }
        return instance;
    }

    /** Records now as the last active time, after the init task has loaded the store. */
    public static void update() {
        final TimeStrategy strategy = getInstance();
        strategy.handler.post(() -> {
            // The flag is checked when the posted task runs, not when update is called; updates
            // that run before loading are dropped, not retried.
            if (strategy.loaded) {
                TimeStrategyStore.preferences.edit().putLong("last_time", System.currentTimeMillis()).apply();
            }
        });
    }
}

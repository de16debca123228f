/*
 * Sets first_time only when it is missing, so later runs keep the first value, and then marks the
 * strategy loaded so that updates can write.
 */
package com.galvotor.proguard;

import android.content.SharedPreferences;

/** Loads the time store; the first run records now as the first active time. */
public class TimeStrategyInitTask implements Runnable {
    private final TimeStrategy strategy;

    public TimeStrategyInitTask(TimeStrategy strategy) {
        this.strategy = strategy;
    }

    @Override
    public void run() {
        // TimeStrategyStore.preferences must be assigned before this runs, or the next line throws
        // NullPointerException.
        SharedPreferences preferences = TimeStrategyStore.preferences;
        if (preferences.getLong("first_time", 0) == 0) {
            preferences.edit().putLong("first_time", System.currentTimeMillis()).apply();
        }
        strategy.loaded = true;
    }
}

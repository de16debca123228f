package com.galvotor.proguard;

/**
 * A single shared source of the current time, in milliseconds since the epoch.
 */
public class Clock {
    private static final Clock instance = new Clock();

    public static Clock getInstance() {
        return instance;
    }

    public long now() {
        return System.currentTimeMillis();
    }
}

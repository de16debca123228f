/*
 * A process-wide map from placement id to ad source, filled before an interstitial starts and read
 * by its activity in onCreate. Both accessors lock on the class object, so a put on one thread is
 * visible to a get on another.
 */
package com.ixrozo;

import com.ixrozo.strategy.Native;

import java.util.HashMap;
import java.util.Map;

/** The ad sources the interstitial activities show, by placement id. */
public class InterstitialCache {
    private static final InterstitialCache instance = new InterstitialCache();
    final Map<Integer, Native> sources = new HashMap<>();

    public static InterstitialCache getInstance() {
        return instance;
    }

    public void put(int pid, Native source) {
        synchronized (InterstitialCache.class) {
            // A later put for the same pid replaces the earlier source.
            sources.put(pid, source);
        }
    }

    public Native get(int pid) {
        synchronized (InterstitialCache.class) {
            // Returns null for a pid that was never put.
            return sources.get(pid);
        }
    }
}

/*
 * Holds one shared map from placement id to ad, filled by NativeAdData just before it starts the
 * interstitial. A second ad for the same id replaces the first. HashMap is not thread-safe, so all
 * access locks the class.
 */
package com.galvotor.proguard;

import com.galvotor.entity.strategy.Native;

import java.util.HashMap;
import java.util.Map;

/**
 * Ads handed to InterstitialAlmondActivity, by placement id. Lock on NativeCache.class.
 */
public class NativeCache {
    private static final NativeCache instance = new NativeCache();
    public final Map<Integer, Native> ads = new HashMap<>();

    public static NativeCache getInstance() {
        return instance;
    }
}

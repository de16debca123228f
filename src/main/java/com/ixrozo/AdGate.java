/*
 * Holds one static check that returns true for every context and slot id; the private constructor
 * keeps the class from being instantiated.
 */
package com.ixrozo;

import android.content.Context;

/**
 * Whether a banner slot may ask the ad server. Nothing in the SDK closes a slot before its request
 * (no fill is the server's answer), so every slot may.
 */
public final class AdGate {
    private AdGate() {
    }

    public static boolean isAvailable(Context context, int slotId) {
        return true;
    }
}

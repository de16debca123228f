package com.ixrozo;

import android.content.Context;

/**
 * Lets a slot's banner request through at most once per DeviceUtils.minRefreshSec; a slot asked
 * again sooner has no fill yet.
 */
public final class AdGate {
    private AdGate() {
    }

    public static boolean isAvailable(Context context, int slotId) {
        String key = "gate_" + slotId;
        long now = System.currentTimeMillis();
        if (now - SdkUtils.prefs(context).getLong(key, 0) < DeviceUtils.minRefreshSec * 1000L) {
            return false;
        }
        SdkUtils.prefs(context).edit().putLong(key, now).apply();
        return true;
    }
}

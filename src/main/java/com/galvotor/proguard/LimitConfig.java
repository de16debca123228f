/*
 * Copies two stored values into static fields on init; both stay 0 until init runs or when their
 * key was never stored.
 */
package com.galvotor.proguard;

import android.content.Context;

/** The sf call limits: the first active time and the daily call limit of the config fetch. */
public class LimitConfig {
    public static long firstActiveTime;
    public static int callLimit;

    public static void init(Context context) {
        firstActiveTime = context.getSharedPreferences("unware_sfs_limit_config", Context.MODE_PRIVATE).getLong("first_active_time", 0);
        callLimit = PrefsStore.getInstance(context).getInt("game_sf_limit", 0);
    }
}

/*
 * Stores each slot's JSON as text under its sid in the private "slot_cache" file. Saving the same
 * sid again overwrites it, and apply writes to disk in the background.
 */
package com.galvotor.proguard;

import android.content.Context;

/** The raw priority object of each cached slot, as the config fetch got it. */
public class SlotCache {

    public static void save(Context context, int sid, String json) {
        context.getSharedPreferences("slot_cache", Context.MODE_PRIVATE).edit().putString(String.valueOf(sid), json).apply();
    }
}

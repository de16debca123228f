/*
 * Wraps the private "pkx_prefs" SharedPreferences file behind a lazily created singleton, with
 * typed getters and setters plus a few named keys. Every write uses edit().apply(), which updates
 * the in-memory values at once and writes to disk in the background, so a read right after a put
 * sees the new value.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's one preference store: config fetch results, switches and counters. */
public class PrefsStore {
    private static PrefsStore instance;
    private SharedPreferences prefs;

    private PrefsStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("pkx_prefs", Context.MODE_PRIVATE);
    }

    public static synchronized PrefsStore getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsStore(context);
        }
        return instance;
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    /** The log priority of the last config fetch; 3 (the fetch's default) before any. */
    public int getLevel() {
        return prefs.getInt("log_priotity", 3);
    }

    /** Interval between config fetches in ms; stored in minutes. */
    public long getPriorityInterval() {
        // Default 120 minutes gives 120 * 60 * 1000 = 7,200,000 ms. minutes * 60 is an int
        // product; the 1000L factor makes the result long.
        return prefs.getInt("priority_interval", 120) * 60 * 1000L;
    }

    public void setPriorityInterval(int minutes) {
        putInt("priority_interval", minutes);
    }

    public void markPriorityChecked() {
        putLong("ls_priotity_client", System.currentTimeMillis());
    }

    public void clearPriorityClientTime() {
        // After removal, getLong on this key returns 0 until markPriorityChecked runs again.
        prefs.edit().remove("ls_priotity_client").apply();
    }

    public String getPk() {
        // Returns an empty string, not null, when no pk was stored.
        return prefs.getString("pk", "");
    }

    public void setPk(String pk) {
        putString("pk", pk);
    }

    public void putSlotWeight(int sid, int weight) {
        // One key per slot: sid 101 stores its weight under "pnb_101".
        putInt("pnb_" + sid, weight);
    }

    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public long getLong(String key) {
        return prefs.getLong(key, 0L);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}

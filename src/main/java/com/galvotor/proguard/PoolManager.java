/*
 * A process-wide singleton around PoolDbHelper that inserts one row per recorded click into
 * td_parse: url, package and the insert time in ms. getInstance keeps the application context, so
 * the helper outlives any activity. reset closes the helper and drops the singleton, and the next
 * getInstance opens a new one.
 */
package com.galvotor.proguard;

import android.content.ContentValues;
import android.content.Context;

/**
 * Keeps the clicks that reached a browser or the Play Store in the td_parse table of pool.db.
 */
public final class PoolManager {
    private static PoolManager instance;
    private final PoolDbHelper db;

    private PoolManager(Context context) {
        db = new PoolDbHelper(context);
    }

    public static synchronized PoolManager getInstance(Context context) {
        if (instance == null) {
            instance = new PoolManager(context.getApplicationContext());
        }
        return instance;
    }

    public static synchronized void reset() {
        if (instance != null) {
            instance.db.close();
            instance = null;
        }
    }

    public void add(AdClickInfo record) {
        ContentValues values = new ContentValues(3);
        values.put("_url", record.url);
        values.put("pkg", record.packageName);
        values.put("ts", System.currentTimeMillis());
        db.getWritableDatabase().insert("td_parse", null, values);
    }
}

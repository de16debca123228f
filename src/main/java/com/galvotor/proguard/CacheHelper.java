/*
 * A lazy, process-wide singleton that holds the application context and one TsDatabaseHelper built
 * from it.
 */
package com.galvotor.proguard;

import android.content.Context;

/**
 * The one TsDatabaseHelper of the app, for ToolStatsCore and PkxCacheProvider.
 */
public final class CacheHelper {
    private static CacheHelper instance;
    public final Context context;
    public final TsDatabaseHelper db;

    private CacheHelper(Context context) {
        this.context = context;
        db = new TsDatabaseHelper(context);
    }

    public static synchronized CacheHelper getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the shared helper never holds an Activity.
            instance = new CacheHelper(context.getApplicationContext());
        }
        return instance;
    }
}

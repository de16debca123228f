/*
 * Opens pool.db at schema version 6 with two tables of identical layout, td_parse and
 * preparse_cache, each row holding a URL, package, p_url, type and timestamp.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class PoolDbHelper extends SQLiteOpenHelper {
    public PoolDbHelper(Context context) {
        super(context, "pool.db", null, 6);
    }

    public PoolDbHelper(Context context, DbErrorHandler errorHandler) {
        super(context, "pool.db", null, 6, errorHandler);
    }

    @Override public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS td_parse(_id INTEGER primary key autoincrement,_url TEXT,pkg TEXT,p_url TEXT,type INTEGER,ts INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS preparse_cache(_id INTEGER primary key autoincrement,_url TEXT,pkg TEXT,p_url TEXT,type INTEGER,ts INTEGER);");
    }

    /**
     * Re-running onCreate only adds missing tables; IF NOT EXISTS leaves existing tables and rows
     * as they are.
     */
    @Override public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /**
     * Same as upgrade, in place of SQLiteOpenHelper's default downgrade, which throws.
     */
    @Override public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}

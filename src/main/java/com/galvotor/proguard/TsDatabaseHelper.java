/*
 * Opens the tough_ts.db SQLite database at version 3 with two tables, srecord and brecord.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class TsDatabaseHelper extends SQLiteOpenHelper {
    public TsDatabaseHelper(Context context) {
        super(context, "tough_ts.db", null, 3);
    }

    public TsDatabaseHelper(Context context, DbErrorHandler errorHandler) {
        super(context, "tough_ts.db", null, 3, errorHandler);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets this run again on an existing database without error, which onUpgrade
        // and onDowngrade rely on.
        db.execSQL("CREATE TABLE IF NOT EXISTS srecord(_id INTEGER primary key autoincrement,ts INTEGER,ls TEXT,child TEXT,stype TEXT,content BLOB);");
        db.execSQL("CREATE TABLE IF NOT EXISTS brecord(_id INTEGER primary key autoincrement,logid INTEGER,adid INTEGER,pkg TEXT,show_ts INTEGER,click_ts INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Running onCreate again only adds missing tables; existing tables keep their rows, and
        // their columns are not altered.
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Overriding downgrade replaces SQLiteOpenHelper's default, which throws when the stored
        // version is newer than 3.
        onCreate(db);
    }
}

/*
 * Exposes the single SQLite table brecord to other components through a content URI whose last
 * path segment must be the code 10. buildUri makes such URIs from the package name. Every query,
 * insert, delete and update first goes through db(uri), which rejects any other segment and opens
 * the writable database that CacheHelper's db hands out. Selection, arguments, values and sort
 * order are then passed straight to SQLiteDatabase.
 */
package com.galvotor.stats;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.galvotor.proguard.CacheHelper;

/**
 * Reaches the brecord table of TsDatabaseHelper at content://&lt;package&gt;.pkxcache/10.
 */
public class PkxCacheProvider extends ContentProvider {
    public static final int BRECORD = 10;

    public static Uri buildUri(Context context, int code) {
        return Uri.parse("content://" + context.getPackageName() + ".pkxcache/" + code);
    }

    private SQLiteDatabase db(Uri uri) {
        if (!String.valueOf(BRECORD).equals(uri.getLastPathSegment())) {
            throw new IllegalArgumentException("unknown uri " + uri);
        }
        return CacheHelper.getInstance(getContext()).db.getWritableDatabase();
    }

    @Override
    public boolean onCreate() {
        // Nothing is opened here; the database is first reached inside db() on the first query,
        // insert, delete or update.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db(uri).query("brecord", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db(uri).insert("brecord", null, values);
        // SQLiteDatabase.insert returns -1 on failure, which becomes null; otherwise the new row
        // id is appended, e.g. .../10 becomes .../10/7.
        return id < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db(uri).delete("brecord", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db(uri).update("brecord", values, selection, selectionArgs);
    }
}

/*
 * Queues analytics events in the srecord table and posts them in batches to the stats URL from
 * UrlConfig. All database and network work runs on one single-thread executor, so inserts and
 * uploads never overlap and run in the order they were submitted. Each reportEvent stores its row
 * and then tries an upload, and init queues one upload of rows left by earlier runs. Rows are
 * deleted only after the server answers 200, so a failed upload leaves them for the next attempt.
 */
package com.galvotor.stats;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galvotor.proguard.CacheHelper;
import com.galvotor.proguard.UrlConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps each event in the srecord table, then uploads the kept events to the stats server on its
 * own thread. Events stay kept until an upload succeeds.
 */
public final class ToolStatsCore {
    private static ToolStatsCore instance;
    /**
     * Stays "prod" until setEnvironment replaces it; the value is static, so it is shared by the
     * whole process.
     */
    private static String environment = "prod";
    private final Context context;
    /**
     * A single thread keeps each insert ahead of its upload and stops two uploads from reading and
     * deleting the same rows.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private ToolStatsCore(Context context) {
        this.context = context;
    }

    public static synchronized ToolStatsCore getInstance(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's, so the singleton never
            // holds an activity.
            instance = new ToolStatsCore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Uploads what earlier runs kept.
     */
    public static void init(Context context) {
        ToolStatsCore core = getInstance(context);
        // Queued like an event, so it runs before any event reported after this call.
        core.worker.execute(core::upload);
    }

    public static void setEnvironment(String env) {
        environment = env;
    }

    public static String getEnvironment() {
        return environment;
    }

    public void reportEvent(final String flag, final String content, final int n) {
        worker.execute(() -> {
            ContentValues values = new ContentValues(4);
            values.put("ts", System.currentTimeMillis());
            values.put("stype", flag);
            // n is stored as text, e.g. 3 is kept as "3" and uploaded as the string "3".
            values.put("ls", String.valueOf(n));
            // Stored as UTF-8 bytes and decoded back to a string when uploaded.
            values.put("content", content.getBytes(StandardCharsets.UTF_8));
            CacheHelper.getInstance(context).db.getWritableDatabase().insert("srecord", null, values);
            upload();
        });
    }

    private void upload() {
        SQLiteDatabase db = CacheHelper.getInstance(context).db.getWritableDatabase();
        JSONArray events = new JSONArray();
        // Rows come ordered by _id, so after the loop lastId holds the highest id sent in this
        // batch.
        long lastId = 0;
        // At most 100 rows, oldest first; any further rows wait for a later upload call.
        try (Cursor c = db.query("srecord", null, null, null, null, null, "_id", "100")) {
            while (c.moveToNext()) {
                lastId = c.getLong(c.getColumnIndexOrThrow("_id"));
                events.put(new JSONObject().put("ts", c.getLong(c.getColumnIndexOrThrow("ts")))
                        .put("stype", c.getString(c.getColumnIndexOrThrow("stype")))
                        .put("ls", c.getString(c.getColumnIndexOrThrow("ls")))
                        .put("content", new String(c.getBlob(c.getColumnIndexOrThrow("content")), StandardCharsets.UTF_8)));
            }
            // With nothing queued, no request is made.
            if (events.length() == 0) {
                return;
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(UrlConfig.getStatsUrl() + "ts/upload").openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                // The body has the shape {"events":[{ts, stype, ls, content}, ...]}.
                out.write(new JSONObject().put("events", events).toString().getBytes(StandardCharsets.UTF_8));
            }
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Deleting only up to lastId keeps rows beyond the batch. Example: with 150 rows
                // queued, ids 1 to 100 are sent and deleted, and 101 to 150 remain.
                db.delete("srecord", "_id<=?", new String[]{String.valueOf(lastId)});
            }
            conn.disconnect();
        } catch (Exception e) {
            // kept for the next upload
        }
    }
}

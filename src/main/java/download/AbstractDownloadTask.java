/*
 * Base of a download task. Each task gets a process-unique id, the request it serves, and a
 * Preferences view of the state saved for the request's url. The constructor resets the redirect
 * counter in that state. Subclasses implement download and open connections with openConnection.
 * openConnection targets the redirect url when one is set, and asks for a resume range when part
 * of the file is already on disk.
 */
package download;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractDownloadTask {

    /**
     * Shared by all tasks, so ids are unique within the process and start at 1; they start over
     * after the process restarts.
     */
    private static final AtomicInteger ids = new AtomicInteger();

    protected final DownloadRequest request;
    protected final Preferences preferences;
    protected long bytesTransferred;
    protected final int id = ids.incrementAndGet();

    protected AbstractDownloadTask(Context context, DownloadRequest request) {
        this.request = request;
        // The saved state is read and parsed on the constructing thread.
        this.preferences = new Preferences(context, request.url);
        // redirects counted by this task
        preferences.put("rc", 0);
    }

    protected abstract void download();

    /** Opens the redirect target if there is one, resuming after the bytes the file already holds. */
    protected HttpURLConnection openConnection(DownloadRequest request, boolean followRedirects) throws IOException {
        // Once redirectUrl is set it wins, so later connects reuse the redirect target instead of
        // the original url.
        String url = request.redirectUrl != null ? request.redirectUrl : request.url;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setInstanceFollowRedirects(followRedirects);
        if (request.file != null && request.file.exists()) {
            // Asks for the bytes after what is on disk, e.g. a 1000-byte file sends 'bytes=1000-';
            // a server that ignores Range answers 200 with the whole body instead of 206.
            conn.setRequestProperty("Range", "bytes=" + request.file.length() + "-");
        }
        return conn;
    }

    /**
     * The state of a url's download (ETag, lengths, counters), kept across runs as one JSON entry
     * under DownloadUtil.keyFor(url); remove(key) drops such an entry.
     */
    protected static final class Preferences {

        private final SharedPreferences prefs;
        private final String key;
        private final JSONObject values;

        /**
         * A missing entry reads as '{}' and an unparsable one becomes an empty object, so a task
         * always starts with usable values.
         */
        Preferences(Context context, String url) {
            prefs = context.getSharedPreferences("download_tasks", Context.MODE_PRIVATE);
            key = DownloadUtil.keyFor(url);
            JSONObject saved;
            try {
                saved = new JSONObject(prefs.getString(key, "{}"));
            } catch (JSONException e) {
                saved = new JSONObject();
            }
            values = saved;
        }

        String getString(String name) {
            // optString gives an empty string for a name that is absent.
            return values.optString(name);
        }

        int getInt(String name, int fallback) {
            return values.optInt(name, fallback);
        }

        void put(String name, Object value) {
            try {
                values.put(name, value);
            } catch (JSONException ignored) {
                // only for a null name
            }
            // Every put rewrites the whole JSON entry with apply, so the disk write is
            // asynchronous and the last put wins.
            prefs.edit().putString(key, values.toString()).apply();
        }

        /**
         * Takes a full preferences key such as one from DownloadUtil.keyFor, not a value name, and
         * leaves this object's in-memory values untouched.
         */
        void remove(String entry) {
            prefs.edit().remove(entry).apply();
        }
    }
}

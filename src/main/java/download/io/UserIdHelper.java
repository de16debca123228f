/*
 * Creates a random per-install id and keeps it in private preferences.
 */
package download.io;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UserIdHelper {

    /** A random id made on first use and kept for the install. */
    public static synchronized String getUserId(Context context) {
        // synchronized keeps two first calls from making different ids; apply updates the
        // in-memory preferences at once, so a later call reads the id back even before the disk
        // write.
        SharedPreferences prefs = context.getSharedPreferences("download_user", Context.MODE_PRIVATE);
        String id = prefs.getString("user_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("user_id", id).apply();
        }
        return id;
    }
}

/*
 * Writes download debug and warning messages to the Android log under the tag download.
 */
package download;

import android.util.Log;

final class Logger {

    private static final String TAG = "download";

    static void debug(String message) {
        Log.d(TAG, message);
    }

    static void debug(String message, Throwable t) {
        Log.d(TAG, message, t);
    }

    static void warn(String message) {
        Log.w(TAG, message);
    }
}

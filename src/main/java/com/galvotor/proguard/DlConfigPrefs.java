/*
 * Reads and writes integers in the private "dl_config" shared preferences file.
 */
package com.galvotor.proguard;

import android.content.Context;

/** The dl config of the config fetch. */
public class DlConfigPrefs {

    public static int getInt(Context context, String key, int def) {
        return context.getSharedPreferences("dl_config", Context.MODE_PRIVATE).getInt(key, def);
    }

    public static void putInt(Context context, String key, int value) {
        // apply() commits in memory at once and writes the file in the background.
        context.getSharedPreferences("dl_config", Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }
}

/*
 * Commits a SharedPreferences editor asynchronously through Editor.apply.
 */
package com.galvotor.stump;

import android.content.SharedPreferences;

public class SharedPreferencesCompat {

    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}

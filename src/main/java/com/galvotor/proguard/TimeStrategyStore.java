/*
 * A shared static handle to the time preferences; it is null until some code assigns it.
 */
package com.galvotor.proguard;

import android.content.SharedPreferences;

public class TimeStrategyStore {
    public static SharedPreferences preferences;
}

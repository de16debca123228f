/*
 * Reads and writes the stored is_session_count in PrefsStore, which is 0 before any write, and
 * also checks for Wi-Fi.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The persisted count that picks the current entry of a placement's adTypes.
 */
public class SessionCounter {

    public static int getCount(Context context) {
        return PrefsStore.getInstance(context).getInt("is_session_count", 0);
    }

    public static void setCount(Context context, int count) {
        PrefsStore.getInstance(context).putInt("is_session_count", count);
    }

    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // True only when the active network is connected and is Wi-Fi; no connectivity service or
        // no active network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}

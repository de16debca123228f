package com.ixrozo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.URLUtil;

/**
 * Static helpers for connectivity, unit conversion and URL checks, plus the banner timing floors.
 */
public final class DeviceUtils {
    /** Lowest banner refresh interval and display time, in seconds. */
    public static final int minRefreshSec = 30;
    public static final int minDisplaySec = 15;

    private DeviceUtils() {
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo returns null and the result is false.
        return info != null && info.isConnected();
    }

    public static int dpToPx(Context context, float dp) {
        // For example, 48 dp at density 2.75 is 132 px, rounded to the nearest pixel.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isUrl(String text) {
        // URLUtil.isNetworkUrl accepts only http and https URLs.
        return URLUtil.isNetworkUrl(text);
    }
}

/*
 * Static helpers used around web loading: class probing, quiet closing, connectivity checks, url
 * loading and package-name cleanup. The only state is the context stored by init.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import com.galvotor.entity.Data;

import java.io.Closeable;
import java.io.IOException;

public final class WebLoader {
    private static Context context;

    public static void init(Context appContext) {
        context = appContext;
    }

    public static boolean hasClass(String name) {
        try {
            // Class.forName also initializes the class it finds, which runs its static block.
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * True when the device has a connected network.
     */
    public static boolean isAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Any connected network type counts, not only Wi-Fi.
        return info != null && info.isConnected();
    }

    /**
     * Loads a tracking url or one of its redirects. A redirect to a store or app link ends the
     * chain, since a WebView cannot open it.
     */
    public static void load(WebView view, String url, Data data) {
        // Only urls starting with "http" reach the WebView, which covers http and https; null and
        // any other scheme are skipped without notice.
        if (url != null && url.startsWith("http")) {
            view.loadUrl(url);
        }
    }

    public static String normalizePackage(String packageName) {
        // null becomes "", and surrounding whitespace is trimmed: " com.a.b " gives "com.a.b".
        return packageName == null ? "" : packageName.trim();
    }
}

/*
 * Shared helpers for the ixrozo SDK. They cover one private preferences file for server-driven
 * settings, a network-type probe over ConnectivityManager, and HTTP. request blocks on the
 * caller's thread, so it must not run on the main thread. post wraps request on one background
 * thread, which sends posts one at a time in submission order.
 */
package com.ixrozo;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SdkUtils {
    /** The ixrozo ad and event server. */
    public static final String BASE_URL = "https://ixrozo.example/";
    /**
     * One thread, so event posts go out in order and never in parallel.
     */
    private static final ExecutorService poster = Executors.newSingleThreadExecutor();

    private SdkUtils() {
    }

    /**
     * Every SDK setting lives in the one private preferences file named ixrozo.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("ixrozo", Context.MODE_PRIVATE);
    }

    /** The report level of the ad server's last answer (0 before one); callers log an event from its level up. */
    public static int getReportLevel(Context context) {
        return prefs(context).getInt("level", 0);
    }

    public static void saveRefreshInterval(Context context, int seconds) {
        prefs(context).edit().putInt("refresh_interval", seconds).apply();
    }

    public static boolean isWifiNetwork(Context context) {
        return networkType(context) == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileNetwork(Context context) {
        return networkType(context) == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isEthernetNetwork(Context context) {
        return networkType(context) == ConnectivityManager.TYPE_ETHERNET;
    }

    /** The number of networks the device has. */
    public static int getAvailableSlots(Context context) {
        return connectivity(context).getAllNetworks().length;
    }

    private static ConnectivityManager connectivity(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static int networkType(Context context) {
        NetworkInfo info = connectivity(context).getActiveNetworkInfo();
        // With no active network this returns -1, so the Wi-Fi, mobile and Ethernet checks are all
        // false.
        return info == null ? -1 : info.getType();
    }

    /** GET, or POST of a JSON body when there is one; returns the answer's body, throws unless 200. */
    static String request(String url, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Fifteen seconds each for connecting and for reading, so a silent server ends in an
        // IOException instead of a hang.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        try {
            // A null body means GET; setDoOutput(true) makes HttpURLConnection send the body as a
            // POST.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            // Any code other than 200, including another 2xx such as 204, throws, and the answer's
            // body is never read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                copy(in, bytes);
            }
            // The body is always decoded as UTF-8, whatever charset the server declares.
            return bytes.toString("UTF-8");
        } finally {
            // The connection is released on every path, including the throw for a bad status.
            conn.disconnect();
        }
    }

    /** POSTs the body off the main thread; a failed post is dropped. */
    static void post(final String url, final String body) {
        // Every exception is swallowed, so neither a network error nor a non-200 answer reaches
        // the caller or is retried.
        poster.execute(() -> {
            try {
                request(url, body);
            } catch (Exception ignored) {
                // dropped
            }
        });
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        // Copies in 4 KB chunks until read reports the end of the stream; closing both streams is
        // left to the caller.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}

/*
 * Runs one GET on a new thread, with 15-second connect and read timeouts and an If-Modified-Since
 * value. Only a 200 body is parsed as JSON. The result is posted to the main looper, where exactly
 * one callback method runs. Any exception, including a 200 body that is not JSON, is reported as
 * -1. For example, 404 gives onFailure(404), and 304 gives onResponse with a null body.
 */
package com.galvotor.proguard;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * A GET with If-Modified-Since on its own thread. The callback runs on the main thread: onResponse
 * for 200 and 304, onFailure with the status for any other, or -1 when no (JSON) answer came.
 */
public class HttpFetcher {

    public interface Callback {
        void onFailure(int errorCode);

        /**
         * content is a Response. Its body is null for 304, and lastModified comes from the
         * response header.
         */
        void onResponse(int statusCode, Object content);
    }

    public static class Response {
        public JSONObject body;
        public long lastModified;
    }

    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void fetch(final URL url, final Callback callback, final long lastModified) {
        new Thread(() -> {
            // Stays -1 if the connection cannot be opened or no status line arrives.
            int status = -1;
            Response response = new Response();
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                // A value of 0 sends no If-Modified-Since header.
                conn.setIfModifiedSince(lastModified);
                status = conn.getResponseCode();
                // 0 when the response has no Last-Modified header.
                response.lastModified = conn.getLastModified();
                if (status == HttpURLConnection.HTTP_OK) {
                    // A body that fails to parse throws, and the catch turns the whole result into
                    // -1.
                    response.body = new JSONObject(read(conn.getInputStream()));
                }
            } catch (Exception e) {
                status = -1;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // A final copy of the status, so the posted lambda can capture it.
            final int code = status;
            handler.post(() -> {
                if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    callback.onResponse(code, response);
                } else {
                    callback.onFailure(code);
                }
            });
        }).start();
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // The bytes are collected first and then decoded as UTF-8 in one step, so multibyte
            // characters split across reads stay intact.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}

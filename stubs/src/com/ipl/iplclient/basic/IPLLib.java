/*
 * Small working replacement for the IPL analytics client (outside code no registry serves): the members
 * the library calls. init hands the device's user agent to the callback; reportJson POSTs each JSON
 * (with the config's version and channel) to https://stats.example/ipl/report on its own thread.
 */
package com.ipl.iplclient.basic;

import android.content.Context;
import android.webkit.WebSettings;

import com.galvotor.proguard.UserAgentCallback;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class IPLLib {
    private static final String REPORT_URL = "https://stats.example/ipl/report";
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();
    private static Config config;
    public static long startTime;

    public static class Config {
        public final Context context;
        public String environment;
        public boolean debugMode;
        public boolean testMode;
        public String version;
        public String channel;
        public long firstInitTime;
        public boolean enabled;

        public Config(Context context) {
            this.context = context.getApplicationContext();
        }
    }

    public static void init(Config c, UserAgentCallback callback) {
        config = c;
        String ua;
        try {
            ua = WebSettings.getDefaultUserAgent(c.context);
        } catch (RuntimeException e) {
            ua = System.getProperty("http.agent");
        }
        callback.onUserAgent(ua);
    }

    public static void applicationStarted() {
        startTime = System.currentTimeMillis();
    }

    public static void reportJson(JSONObject json) throws JSONException {
        final Config c = config;
        if (c == null || !c.enabled) {
            return;
        }
        final String body = new JSONObject().put("version", c.version).put("channel", c.channel)
                .put("first", c.firstInitTime).put("event", json).toString();
        sender.execute(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(REPORT_URL).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                conn.getResponseCode();
                conn.disconnect();
            } catch (Exception e) {
                // a lost report is dropped
            }
        });
    }
}

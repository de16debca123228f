/*
 * Each public method names one banner event and calls send. send builds a JSON body with the ad's
 * adId and logId, a code and message (set only for responses), the package name and the time. It
 * hands the body to SdkUtils.post at BASE_URL + "track?event=<name>".
 */
package com.ixrozo;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/** Posts one event per banner step to the ixrozo server, off the main thread; a failed post is dropped. */
public final class AdTracker {
    private AdTracker() {
    }

    public static void trackRequest(Context context, AdData adData) {
        send(context, "request", adData, 0, null);
    }

    public static void trackResponseCode(Context context, AdData adData, int code, String message) {
        send(context, "response", adData, code, message);
    }

    public static void trackImpression(Context context, AdData adData) {
        send(context, "impression", adData, 0, null);
    }

    public static void trackClick(Context context, AdData adData) {
        send(context, "click", adData, 0, null);
    }

    public static void trackClose(Context context, AdData adData) {
        send(context, "close", adData, 0, null);
    }

    private static void send(Context context, String event, AdData adData, int code, String message) {
        final String url = SdkUtils.BASE_URL + "track?event=" + event;
        final String body;
        try {
            // org.json's put with a null value removes the key, so events other than "response"
            // carry no msg field when their message is null.
            body = new JSONObject().put("adId", adData.adId).put("logId", adData.logId).put("code", code)
                    .put("msg", message).put("pkg", context.getPackageName()).put("ts", System.currentTimeMillis()).toString();
        } catch (JSONException e) {
            // If building the body throws, the event is dropped without a post.
            return;
        }
        SdkUtils.post(url, body);
    }
}

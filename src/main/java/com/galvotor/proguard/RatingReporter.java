/*
 * Turns each report call into a JSON object with key and ts plus the call's named fields, and
 * hands it to ToolStatsCore as a "behavior" event. Each public method maps its arguments to field
 * names: reportPriorityRequest(ctx, 200, 35) sends key "srcprio", ts, code 200 and delay 35.
 */
package com.galvotor.proguard;

import android.content.Context;

import com.galvotor.stats.ToolStatsCore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends each call as one "behavior" event through ToolStatsCore, at every level.
 */
public final class RatingReporter {

    public static void reportClick(Context context, AdClickInfo clickInfo, String referrer) {
        send(context, "click", "sid", clickInfo.slotId, "id", clickInfo.timestamp,
                "adpkg", clickInfo.packageName, "referrer", referrer);
    }

    public static void reportPriorityRequest(Context context, int code, long delay) {
        send(context, "srcprio", "code", code, "delay", delay);
    }

    public static void setReady(Context context, boolean ready) {
        send(context, "is_ready", "ready", ready);
    }

    public static void recordLoad(Context context, String adType) {
        send(context, "is_load", "type", adType);
    }

    public static void recordShow(Context context, String adType) {
        send(context, "is_vshow", "type", adType);
    }

    public static void reset(Context context) {
        send(context, "is_reset");
    }

    public static void reportEvent(Context context, String key) {
        send(context, key);
    }

    public static void reportRating(Context context, int showCount, int action, float rating) {
        send(context, "rate", "co", showCount, "action", action, "rating", rating);
    }

    /**
     * values holds name, value pairs.
     */
    private static void send(Context context, String key, Object... values) {
        try {
            JSONObject event = new JSONObject().put("key", key).put("ts", System.currentTimeMillis());
            // values are read two at a time, so every name must be a String followed by its value;
            // an odd count would throw ArrayIndexOutOfBoundsException. A value JSONObject rejects,
            // such as a NaN rating, throws JSONException, and that event is dropped without
            // notice.
            for (int i = 0; i < values.length; i += 2) {
                event.put((String) values[i], values[i + 1]);
            }
            ToolStatsCore.getInstance(context).reportEvent("behavior", event.toString(), 1);
        } catch (JSONException e) {
        }
    }
}

/*
 * Holds one ad record that converts to and from JSON with matching keys. The constructor reads
 * with opt calls, so missing keys fall back to defaults: 0 for numbers, null for most strings,
 * "native" for sourceType, -1 for position and empty arrays for tracking urls. toJson writes the
 * same keys back, and create builds a record with only a few fields set.
 */
package com.galvotor.entity;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad of the ad server's list. The JSON keys are the field names; toJson writes what the
 * JSON constructor reads.
 */
public class Data {
    public String logId;
    public int sid;
    public String sourceType;
    public long timestamp;
    public int level;
    public String packageName;
    public int mode;
    public String url;
    public int interval;
    public int limit;
    public String title;
    public String icon;
    public String image;
    public String cta;
    public int weight;
    /**
     * -1 means no position. The JSON constructor falls back to the same value, so the default
     * matches whichever way a record is built.
     */
    public int position = -1;
    public String facebookId;
    /**
     * These start empty rather than null, so loops over them and toJson's JSONArray need no null
     * check.
     */
    public String[] trackingUrls = new String[0];
    public String[] otherTrackingUrls = new String[0];

    public Data() {
    }

    public Data(JSONObject json) {
        // Passing null as the fallback keeps a missing key null rather than turning it into an
        // empty string.
        logId = json.optString("logId", null);
        sid = json.optInt("sid");
        // A missing sourceType reads as "native", the same value create sets.
        sourceType = json.optString("sourceType", "native");
        timestamp = json.optLong("timestamp");
        level = json.optInt("level");
        packageName = json.optString("packageName", null);
        mode = json.optInt("mode");
        url = json.optString("url", null);
        interval = json.optInt("interval");
        limit = json.optInt("limit");
        title = json.optString("title", null);
        icon = json.optString("icon", null);
        image = json.optString("image", null);
        cta = json.optString("cta", null);
        weight = json.optInt("weight");
        position = json.optInt("position", -1);
        facebookId = json.optString("facebookId", null);
        trackingUrls = strings(json.optJSONArray("trackingUrls"));
        otherTrackingUrls = strings(json.optJSONArray("otherTrackingUrls"));
    }

    /**
     * An ad known only by its package and url, as the splash app announces it.
     */
    public static Data create(Context context, String packageName, String title, String url) {
        // Every field other than the four set here keeps its declared default: 0 for numbers, -1
        // position, empty tracking arrays, null strings.
        Data data = new Data();
        data.sourceType = "native";
        data.packageName = packageName;
        data.title = title;
        data.url = url;
        return data;
    }

    public static JSONObject toJson(Data data) throws JSONException {
        // JSONObject.put with a null value removes the key, so null string fields are left out.
        // The constructor then reads their absence back as null. For example, a record from create
        // has no "icon" key.
        return new JSONObject().put("logId", data.logId).put("sid", data.sid)
                .put("sourceType", data.sourceType).put("timestamp", data.timestamp)
                .put("level", data.level).put("packageName", data.packageName).put("mode", data.mode)
                .put("url", data.url).put("interval", data.interval).put("limit", data.limit)
                .put("title", data.title).put("icon", data.icon).put("image", data.image)
                .put("cta", data.cta).put("weight", data.weight).put("position", data.position)
                .put("facebookId", data.facebookId)
                .put("trackingUrls", new JSONArray(data.trackingUrls))
                .put("otherTrackingUrls", new JSONArray(data.otherTrackingUrls));
    }

    private static String[] strings(JSONArray array) {
        // A missing array gives a zero-length result, never null. optString turns non-string
        // elements into their string form.
        String[] result = new String[array == null ? 0 : array.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.optString(i);
        }
        return result;
    }
}

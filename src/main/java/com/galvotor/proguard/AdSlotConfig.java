/*
 * Reads per-placement and idle settings out of the JSON objects FullScreenManager holds. Every
 * lookup falls back to a neutral value when a config, placement or key is missing. The context
 * parameters are not read here.
 */
package com.galvotor.proguard;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the configs FullScreenManager holds. Hybrid, per placement id:
 * {"101": {"type": 1, "flavor": 3, "adTypes": ["v", "fi", "n"], "videoId": 7}}; flavor 1 is wifi
 * only, 2 off wifi only. Idle: {"sid": 101, "limit": [3, 5], "hours": [2, 1]}, indexed by user type
 * (0 organic, 1 other).
 */
public class AdSlotConfig {

    /**
     * Returns an empty object when the hybrid config is unset or lacks the placement, so each
     * getter gets its default instead of a null.
     */
    private static JSONObject slot(int pid) {
        JSONObject hybrid = FullScreenManager.getInstance().hybridConfig;
        JSONObject slot = hybrid == null ? null : hybrid.optJSONObject(String.valueOf(pid));
        return slot == null ? new JSONObject() : slot;
    }

    public static int getAdType(Context context, int pid) {
        // Returns 0 for an unknown placement or a missing key, and the same holds for flavor and
        // videoId.
        return slot(pid).optInt("type");
    }

    public static int getAdFlavor(Context context, int pid) {
        return slot(pid).optInt("flavor");
    }

    /**
     * Never empty: {""} when the placement has none.
     */
    public static String[] getAdTypes(Context context, int pid) {
        JSONArray types = slot(pid).optJSONArray("adTypes");
        if (types == null || types.length() == 0) {
            // A single empty string, so callers can index [0] without checking the length.
            return new String[]{""};
        }
        String[] result = new String[types.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = types.optString(i);
        }
        return result;
    }

    public static int getVideoId(Context context, int pid) {
        return slot(pid).optInt("videoId");
    }

    public static int getLimit(Context context, int userType) {
        return idle("limit", userType);
    }

    public static int getIntervalHours(Context context, int userType) {
        return idle("hours", userType);
    }

    /**
     * Reads one entry by user type. With "limit": [3, 5], user type 1 gives 5. A missing config, a
     * missing key or an out-of-range index gives 0.
     */
    private static int idle(String key, int userType) {
        JSONObject idle = FullScreenManager.getInstance().idleConfig;
        JSONArray values = idle == null ? null : idle.optJSONArray(key);
        return values == null ? 0 : values.optInt(userType);
    }
}

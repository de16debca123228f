/*
 * Parses one ad object of the server's JSON into public fields using the opt getters, so a missing
 * key leaves a default value instead of throwing.
 */
package com.ixrozo;

import org.json.JSONArray;
import org.json.JSONObject;

/** One ad of the ad server's answer; its JSON keys are the field names. */
public class AdData {
    public long adId;
    public String logId;
    public int adType;
    public String title;
    public String shortDesc;
    public String iconUrl;
    public String callToAction;
    public String clickUrl;
    public String mraidMarkup;
    public String contentUrl;
    public int cacheDuration;
    public int refreshIntervalSec;
    public int displayDurationSec;
    public String preloadUrl;
    /**
     * Stays null when the answer has no preloadUrls array.
     */
    public String[] preloadUrls;
    public String cacheKey;

    /**
     * A missing key gives 0 through optLong and optInt, and an empty string through optString. The
     * fields are plain and public, so callers may change them after parsing.
     */
    public AdData(JSONObject json) {
        adId = json.optLong("adId");
        logId = json.optString("logId");
        adType = json.optInt("adType");
        title = json.optString("title");
        shortDesc = json.optString("shortDesc");
        iconUrl = json.optString("iconUrl");
        callToAction = json.optString("callToAction");
        clickUrl = json.optString("clickUrl");
        mraidMarkup = json.optString("mraidMarkup");
        contentUrl = json.optString("contentUrl");
        cacheDuration = json.optInt("cacheDuration");
        refreshIntervalSec = json.optInt("refreshIntervalSec");
        displayDurationSec = json.optInt("displayDurationSec");
        preloadUrl = json.optString("preloadUrl");
        cacheKey = json.optString("cacheKey");
        // optJSONArray returns null when the key is absent or is not an array. Otherwise one entry
        // is filled per element, each read with optString.
        JSONArray urls = json.optJSONArray("preloadUrls");
        if (urls != null) {
            preloadUrls = new String[urls.length()];
            for (int i = 0; i < urls.length(); i++) {
                preloadUrls[i] = urls.optString(i);
            }
        }
    }
}

/*
 * Keeps the configs from the config fetch in a lazy singleton. sf is a key/value map, and hybrid
 * and idle are JSON objects read by AdSlotConfig. The sf map can be reloaded from saved
 * preferences. Setting the idle config also saves its placement id when a context has been set.
 */
package com.galvotor.proguard;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Holds the full-screen configs of the config fetch: sf (adConfig), hybrid and idle. */
public class FullScreenManager {
    private static FullScreenManager instance;
    public final Map<String, Object> adConfig = new HashMap<>();
    public Context context;
    /**
     * Stored by setFullScreenId; no method here reads it.
     */
    public int fullScreenId;
    public JSONObject hybridConfig;
    public JSONObject idleConfig;

    public static synchronized FullScreenManager getInstance() {
        if (instance == null) {
            instance = new FullScreenManager();
        }
        return instance;
    }

    /** Drops the configs loaded, e.g. from another environment. */
    public static synchronized void reset() {
        if (instance != null) {
            instance.adConfig.clear();
            instance.hybridConfig = null;
            instance.idleConfig = null;
        }
    }

    /** Loads the sf config that an earlier fetch saved. */
    public static void init(Context context) {
        // No saved value, or an invalid one, leaves adConfig as it was.
        AdConfigParser.parse(getInstance().adConfig, PrefsStore.getInstance(context).getString("sf_config", null));
    }

    public void setFullScreenId(int id) {
        fullScreenId = id;
    }

    public void setHybridConfig(String json) {
        // Invalid or null JSON sets the config to null, so AdSlotConfig getters return their
        // defaults.
        hybridConfig = parse(json);
    }

    /** Also keeps the idle placement ("sid") under "idle", where Interstitial reads it. */
    public void setIdleConfig(String json) {
        idleConfig = parse(json);
        // Nothing is saved when the JSON is invalid or no context has been set. A missing "sid"
        // saves 0.
        if (idleConfig != null && context != null) {
            PrefsStore.getInstance(context).putInt("idle", idleConfig.optInt("sid"));
        }
    }

    private static JSONObject parse(String json) {
        try {
            return json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }
}

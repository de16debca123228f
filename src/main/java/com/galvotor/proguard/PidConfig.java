/*
 * Holds which slots to request and cache, and each slot's Facebook placement, built from the init
 * config. The singleton loads the last saved config when first created, and load() later replaces
 * the sets with a newly fetched config and saves it. pids can name extra slots, and every load()
 * call adds them to requestSids.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad slots of the init config: {"slots": [{"pid": 101, "cache": 1, "fb": "<placement>"}, ...]}. pids, when set, is a
 * comma-separated list of more slots to request. The config is kept in PrefsStore for the next start.
 */
public class PidConfig {
    private static PidConfig instance;
    public final Object lock = new Object();
    /**
     * Read only inside load(), so set it before calling load. Each entry must parse as an int
     * after trimming, or load throws NumberFormatException.
     */
    public String pids;
    public final Set<Integer> requestSids = new HashSet<>();
    public final Set<Integer> cachedSids = new HashSet<>();
    private final Map<Integer, String> fbIds = new HashMap<>();
    private Context context;

    private PidConfig(Context context) {
        this.context = context.getApplicationContext();
        try {
            // A missing or unparsable saved config leaves every set empty. Only the application
            // context is kept, so the singleton holds no activity.
            load(new JSONObject(PrefsStore.getInstance(context).getString("pid_config", "{}")));
        } catch (JSONException e) {
        }
    }

    public static synchronized PidConfig getInstance(Context context) {
        if (instance == null) {
            instance = new PidConfig(context);
        }
        return instance;
    }

    public void load(JSONObject config) throws JSONException {
        JSONArray slots = config.optJSONArray("slots");
        if (slots != null) {
            // Read all the slots first, so that a bad config leaves the old ones.
            Set<Integer> request = new HashSet<>();
            Set<Integer> cached = new HashSet<>();
            Map<Integer, String> fb = new HashMap<>();
            for (int i = 0; i < slots.length(); i++) {
                JSONObject slot = slots.getJSONObject(i);
                // pid is required; cache and fb are optional, and cache counts only when it is
                // greater than 0.
                int pid = slot.getInt("pid");
                request.add(pid);
                if (slot.optInt("cache") > 0) {
                    cached.add(pid);
                }
                if (slot.has("fb")) {
                    fb.put(pid, slot.getString("fb"));
                }
            }
            // The final sets are cleared and refilled in place rather than replaced, so any
            // reference to them stays current.
            requestSids.clear();
            requestSids.addAll(request);
            cachedSids.clear();
            cachedSids.addAll(cached);
            fbIds.clear();
            fbIds.putAll(fb);
            PrefsStore.getInstance(context).putString("pid_config", config.toString());
        }
        // Runs even when the config has no slots array. Entries go into the set, so duplicates
        // collapse: pids "7, 9" adds 7 and 9. These extra slots are not saved with the config.
        if (!TextUtils.isEmpty(pids)) {
            for (String pid : pids.split(",")) {
                requestSids.add(Integer.parseInt(pid.trim()));
            }
        }
    }

    /** The slot's Facebook placement id, or null. */
    public String getFbId(int pid) {
        return fbIds.get(pid);
    }

    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}

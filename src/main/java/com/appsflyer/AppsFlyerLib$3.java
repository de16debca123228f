package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

/**
 * Callback that keeps the map, the library instance and a weak context reference given by its
 * creator. Both outcomes save the map before passing it on.
 */
final class AppsFlyerLib$3 implements t.d {

    private Map ˎ;

    private AppsFlyerLib ˋ;

    private WeakReference ॱ;

    AppsFlyerLib$3(AppsFlyerLib appsFlyerLib, Map conversionData, WeakReference contextRef) {
        ˋ = appsFlyerLib;
        ˎ = conversionData;
        ॱ = contextRef;
    }

    @Override
    public final void ˊ(String errorMessage) {
        // With no listener set, a failure is neither saved nor passed on.
        if (com.appsflyer.AppsFlyerLib.ˏॱ != null) {
            ˏ(ˎ);
            com.appsflyer.AppsFlyerLib.ˏॱ.onAttributionFailure(errorMessage);
        }
    }

    @Override
    public final void ˋ(Map<String, String> conversionData) {
        // Incoming entries overwrite entries with the same key already in the held map.
        for (String key : conversionData.keySet()) {
            ˎ.put(key, conversionData.get(key));
        }
        ˏ(ˎ);
        AppsFlyerLib.access$7100(ˎ);
    }

    private void ˏ(Map<String, String> data) {
        // Skips saving once the context has been garbage-collected.
        if (ॱ.get() != null) {
            // The whole merged map is stored as one JSON string under "deeplinkAttribution".
            String jSONObject = new JSONObject(data).toString();
            AppsFlyerLib.access$8400((Context) ॱ.get(), "deeplinkAttribution", jSONObject);
        }
    }
}

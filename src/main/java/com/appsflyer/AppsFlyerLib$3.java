/*
 * Callback that stores its map as JSON under "deeplinkAttribution" through
 * AppsFlyerLib.access$8400. ˋ first merges the map it receives into the stored one and then passes
 * the result to AppsFlyerLib.access$7100, while ˊ stores the map unchanged and forwards its
 * message to onAttributionFailure.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$3 implements t.d {

    private Map<String, String> conversionData;

    private AppsFlyerLib appsFlyerLib;

    private WeakReference<Context> contextRef;

    AppsFlyerLib$3(AppsFlyerLib appsFlyerLib, Map<String, String> conversionData, WeakReference<Context> contextRef) {
        this.appsFlyerLib = appsFlyerLib;
        this.conversionData = conversionData;
        this.contextRef = contextRef;
    }

    @Override
    public final void ˊ(String errorMessage) {
        // Nothing is saved or forwarded while AppsFlyerLib.ˏॱ is null.
        if (AppsFlyerLib.ˏॱ != null) {
            save(this.conversionData);
            AppsFlyerLib.ˏॱ.onAttributionFailure(errorMessage);
        }
    }

    @Override
    public final void ˋ(Map<String, String> conversionData) {
        // Incoming keys overwrite existing ones in the caller's own map, because the constructor
        // keeps that reference.
        for (String key : conversionData.keySet()) {
            this.conversionData.put(key, conversionData.get(key));
        }
        save(this.conversionData);
        AppsFlyerLib.access$7100(this.conversionData);
    }

    private void save(Map<String, String> data) {
        // The context is only weakly held, so the save is skipped once it is gone.
        if (contextRef.get() != null) {
            AppsFlyerLib.access$8400(contextRef.get(), "deeplinkAttribution", new JSONObject(data).toString());
        }
    }
}

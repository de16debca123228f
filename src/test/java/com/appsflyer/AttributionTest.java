/*
 * Robolectric tests of AppsFlyerLib$3, checked against the app's appsflyer-data preferences. Each
 * test registers a conversion listener that records every attribution callback in told. The test
 * then builds the callback around a held map and the app. Finally it checks what was saved under
 * deeplinkAttribution and what the listener received.
 */
package com.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AttributionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests read back from this file what the code under test wrote.
     */
    private final SharedPreferences saved = app.getSharedPreferences("appsflyer-data", 0);
    /**
     * Receives maps from onAppOpenAttribution and error strings from onAttributionFailure, in call
     * order.
     */
    private final List<Object> told = new ArrayList<>();

    /**
     * Calls init every time, so the most recent listener is the registered one; the callback wraps
     * the given map and a weak reference to the app.
     */
    private AppsFlyerLib$3 callback(Map<String, String> held) {
        AppsFlyerLib.getInstance().init("key", new AppsFlyerConversionListener() {
            public void onInstallConversionDataLoaded(Map<String, String> data) {
            }

            public void onInstallConversionFailure(String error) {
            }

            public void onAppOpenAttribution(Map<String, String> data) {
                told.add(data);
            }

            public void onAttributionFailure(String error) {
                told.add(error);
            }
        }, app);
        return new AppsFlyerLib$3(AppsFlyerLib.getInstance(), held, new WeakReference<>(app));
    }

    @Test
    public void conversionDataIsMergedSavedAndPassedOn() throws Exception {
        // A mutable copy, since a Map.of result cannot be changed; held starts with campaign
        // 'old'.
        Map<String, String> held = new HashMap<>(Map.of("af_status", "Organic", "campaign", "old"));
        callback(held).ˋ(Map.of("campaign", "spring"));
        JSONObject json = new JSONObject(saved.getString("deeplinkAttribution", "{}"));
        // After the call with campaign 'spring', the saved JSON has campaign 'spring' and keeps
        // af_status 'Organic' from held; the listener's single entry equals held, compared after
        // the call.
        assertEquals("spring", json.getString("campaign"));
        assertEquals("Organic", json.getString("af_status"));
        assertEquals(List.of(held), told);
    }

    @Test
    public void failureIsSavedAndPassedOnOnlyWithAListener() throws Exception {
        AppsFlyerLib$3 callback = callback(new HashMap<>(Map.of("campaign", "old")));
        // With AppsFlyerLib.ˏॱ null, the test expects the failure call to leave
        // deeplinkAttribution unsaved.
        AppsFlyerLib.ˏॱ = null;
        callback.ˊ("timeout");
        assertFalse(saved.contains("deeplinkAttribution"));

        // A fresh callback runs init again, after which the same failure saves held's campaign
        // 'old'; told holds 'timeout' just once, so the first failure call never reached the
        // listener.
        callback(new HashMap<>(Map.of("campaign", "old"))).ˊ("timeout");
        assertEquals("old", new JSONObject(saved.getString("deeplinkAttribution", "{}")).getString("campaign"));
        assertEquals(List.of("timeout"), told);
    }
}

/*
 * Stand-in for the attribution SDK (outside code, not rebuilt): the members the library calls. It keeps
 * what it is given in its own preferences ("appsflyer-data"): the dev key, the user id, the time of each
 * tracked event, and values its callbacks save; it tells the listener of attribution data.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    static AppsFlyerConversionListener ˏॱ;
    private Context context;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Application application) {
        ˏॱ = listener;
        context = application;
        prefs(application).edit().putString("devKey", devKey).apply();
        return this;
    }

    public void startTracking(Application application) {
        prefs(application).edit().putLong("startTime", System.currentTimeMillis()).apply();
    }

    public void setCustomerUserId(String id) {
        if (context != null) {
            prefs(context).edit().putString("customerUserId", id).apply();
        }
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        prefs(context).edit().putLong("event_" + eventName, System.currentTimeMillis()).apply();
    }

    static void access$7100(Map<String, String> attribution) {
        if (ˏॱ != null) {
            ˏॱ.onAppOpenAttribution(attribution);
        }
    }

    static void access$8400(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}

package com.ixrozo;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * A lazily created singleton that keeps the application context and queries WifiManager and
 * TelephonyManager on every call instead of caching results.
 */
public class ConnectionState {
    private static ConnectionState instance;
    public Context context;
    /** 1 wifi, 2 cellular, 5 ethernet, 0 not known yet. */
    public int connectionType;

    private ConnectionState(Context context) {
        // The application context is kept, so the singleton holds no activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized ConnectionState getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectionState(context);
        }
        return instance;
    }

    /** Needs ACCESS_WIFI_STATE. */
    public boolean checkWifiState() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Tells whether the Wi-Fi radio is on, not whether a Wi-Fi network is connected.
        return wifi != null && wifi.isWifiEnabled();
    }

    public static boolean isCellularReady() {
        // Returns false until getInstance has run once, whatever the SIM state.
        return instance != null && instance.hasSimCard();
    }

    public boolean hasSimCard() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only SIM_STATE_READY counts; an absent, locked or unknown card gives false.
        return telephony != null && telephony.getSimState() == TelephonyManager.SIM_STATE_READY;
    }
}

/* Stand-in for the AppLovin ad SDK (outside code, not rebuilt): the one member the library calls. */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    public static boolean initialized;

    public static void initializeSdk(Context context) {
        initialized = true;
    }
}

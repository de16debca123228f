/* Stand-in for Facebook Audience Network's settings (outside code, not rebuilt): the member the library calls. */
package com.facebook.ads;

import android.content.Context;

public class AdSettings {
    public static boolean debugger;

    public static void turnOnSDKDebugger(Context context) {
        debugger = true;
    }
}

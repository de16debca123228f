/* Stand-in for the optional video-ad SDK (outside code, not rebuilt): start-up and settings the library calls. */
package com.pkxapps.carp.video;

import android.content.Context;

public class PkxVideoSDK {
    public static boolean initialized;
    static Callback callback;
    public static String testDeviceId;
    public static Boolean testUnitId;

    public interface Callback {
        void onStartShow();

        void onClick(int type, String source);
    }

    public static void init(Context context, String config) {
        initialized = true;
    }

    public static void setCallback(Callback cb) {
        callback = cb;
    }

    public static void setBoomTestDeviceId(String id) {
        testDeviceId = id;
    }

    public static void setBoomTestUnitId(Boolean on) {
        testUnitId = on;
    }
}

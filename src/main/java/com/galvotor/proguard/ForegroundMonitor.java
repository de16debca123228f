/*
 * Keeps a count of started-but-not-stopped activities, updated by lifecycleCallbacks, in a lazy
 * singleton. Counting happens only once these callbacks are registered with the Application. The
 * static registered flag is not set here.
 */
package com.galvotor.proguard;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Counts the host's started activities: the app is in the foreground while the count is positive. */
public class ForegroundMonitor {
    private static ForegroundMonitor instance;
    public static boolean registered;
    /**
     * Example: A starts, B starts, A stops, leaving a count of 1. Only start and stop events
     * change the count.
     */
    public int started;

    /**
     * Only onActivityStarted and onActivityStopped do anything; the other callbacks are empty.
     */
    public final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            started++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            started--;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    public static synchronized ForegroundMonitor getInstance() {
        if (instance == null) {
            instance = new ForegroundMonitor();
        }
        return instance;
    }
}

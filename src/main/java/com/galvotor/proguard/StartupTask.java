/*
 * When run, stores org_user as whether the referrer contains "organic". With no referrer it writes
 * nothing, so any earlier value stays and the task can run again later.
 */
package com.galvotor.proguard;

import android.content.Context;

import com.galvotor.stump.PkxAudience;

/** Marks an organic install ("org_user") from the host's install referrer, once the host gives one. */
public class StartupTask implements Runnable {
    private final Context context;

    public StartupTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        String referrer = PkxAudience.getReferrer();
        if (referrer != null) {
            PrefsStore.getInstance(context).putBoolean("org_user", referrer.contains("organic"));
        }
    }
}

/*
 * Loads one ad for a slot and keeps it. load() hands this object to the slot's PullController,
 * which later calls onPulled with the ad or null. onPulled stores the ad and notifies the
 * listener. The getters read the stored ad, and destroy clears both ad and listener.
 */
package com.galvotor;

import android.content.Context;
import android.view.View;

import com.galvotor.entity.strategy.Native;
import com.galvotor.proguard.NativeAdData;

/**
 * Loads one native ad of a slot through the slot's PullController, for the app to render or for
 * Interstitial to show.
 */
public class PkxNative {
    /**
     * Always the application context, so this object never holds an Activity.
     */
    private Context context;
    private int pid;
    private int size;
    /**
     * The listener and the ad are volatile because onPulled may run on a thread other than the
     * caller's.
     */
    private volatile PkxListener listener;
    private volatile NativeAdData ad;

    public PkxNative(Context context, int pid, int size) {
        this.context = context.getApplicationContext();
        this.pid = pid;
        this.size = size;
    }

    public void setPkxCarpListener(PkxListener listener) {
        this.listener = listener;
    }

    public PkxListener getPkxCarpListener() {
        return listener;
    }

    public void load() {
        // Returns at once; the outcome arrives later through onPulled. Calling it again makes
        // another pull request.
        PullRequestController.getInstance(context).getPullController(pid).pull(context, this, size);
    }

    /**
     * Called by the PullController with the ad it got, or null when no source had one.
     */
    public void onPulled(NativeAdData result) {
        // Read once into a local, so a concurrent destroy cannot null it between the check and the
        // call.
        PkxListener l = listener;
        if (result == null) {
            if (l != null) {
                // Always NO_FILL (code 1001), whatever the reason no source had an ad. The
                // previously stored ad is kept.
                l.onError(this, CarpError.NO_FILL);
            }
            return;
        }
        ad = result;
        if (l != null) {
            l.onLoaded(this);
        }
    }

    public Native getDuData() {
        // Null before a successful pull and after destroy.
        return ad;
    }

    public boolean hasShown() {
        return ad != null && ad.shown;
    }

    public int getAdChannelType() {
        // Returns -1 when no ad is held.
        return ad == null ? -1 : ad.getAdChannelType();
    }

    /**
     * With no ad held, the view is ignored and gets no click handling.
     */
    public void registerViewForInteraction(View view) {
        if (ad != null) {
            ad.registerViewForInteraction(view);
        }
    }

    public void destroy() {
        listener = null;
        ad = null;
    }
}

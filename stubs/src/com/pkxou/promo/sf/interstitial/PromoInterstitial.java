/*
 * Stand-in for the promo-ad SDK (outside code, not rebuilt; no ad service behind it). load makes a promo
 * ready; show displays it once. Events arrive on the main thread.
 */
package com.pkxou.promo.sf.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pkxou.promo.sf.stump.Sf;

public class PromoInterstitial extends Sf {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile InterstitialPromoListener listener;
    private volatile boolean ready;

    public PromoInterstitial(Context context) {
    }

    public void setListener(InterstitialPromoListener listener) {
        this.listener = listener;
    }

    public void load() {
        handler.post(() -> {
            ready = true;
            if (listener != null) {
                listener.onLoaded(this);
            }
        });
    }

    public boolean isReadyToShow() {
        return ready;
    }

    public void show() {
        if (ready) {
            ready = false;
            handler.post(() -> {
                InterstitialPromoListener l = listener;
                if (l != null) {
                    l.onDisplayed(this);
                }
            });
        }
    }

    public void destroy() {
        listener = null;
    }
}

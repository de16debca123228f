/*
 * Stand-in for the promo-ad SDK (outside code, not rebuilt; no ad service behind it). load makes a promo
 * ready; show displays it once; click and close stand for the user's tap and close. Events arrive on the
 * main thread.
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
            post(1);
        }
    }

    public void click() {
        post(2);
    }

    public void close() {
        post(3);
    }

    public void destroy() {
        listener = null;
    }

    private void post(int event) {
        handler.post(() -> {
            InterstitialPromoListener l = listener;
            if (l != null) {
                if (event == 1) {
                    l.onDisplayed(this);
                } else if (event == 2) {
                    l.onClicked(this);
                } else {
                    l.onDismissed(this);
                }
            }
        });
    }
}

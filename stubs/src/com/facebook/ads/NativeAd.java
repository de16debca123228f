/*
 * Stand-in for Facebook Audience Network's native ad (outside code, not rebuilt; no ad service behind it).
 * loadAd fills the ad for any non-empty placement id and fails without one; a registered view reports
 * the impression and its clicks. Events arrive on the main thread.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

public class NativeAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private NativeAdListener listener;
    private boolean loaded;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        handler.post(() -> {
            loaded = !TextUtils.isEmpty(placementId);
            if (listener == null) {
                return;
            }
            if (loaded) {
                listener.onAdLoaded(this);
            } else {
                listener.onError(this, "no placement id");
            }
        });
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getTitle() {
        return loaded ? "Ad " + placementId : null;
    }

    public String getCallToAction() {
        return loaded ? "Open" : null;
    }

    public void registerViewForInteraction(View view) {
        view.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAdClicked(this);
            }
        });
        if (listener != null) {
            listener.onLoggingImpression(this);
        }
    }

    public void destroy() {
        listener = null;
    }
}

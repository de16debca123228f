/* Stand-in for Facebook Audience Network (outside code, not rebuilt): the events of a native ad. */
package com.facebook.ads;

public interface NativeAdListener {
    void onAdLoaded(NativeAd ad);

    void onError(NativeAd ad, String message);

    void onAdClicked(NativeAd ad);

    void onLoggingImpression(NativeAd ad);
}

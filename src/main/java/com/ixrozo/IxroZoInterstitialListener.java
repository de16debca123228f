/*
 * Callbacks of an interstitial ad: receipt, failure with a code, presentation, click and
 * dismissal.
 */
package com.ixrozo;

public interface IxroZoInterstitialListener {
    void onAdReceive();

    void onAdFail(int errorCode);

    void onAdPresent();

    void onAdClicked();

    void onAdDismissed();
}

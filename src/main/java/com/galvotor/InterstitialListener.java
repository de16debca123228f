/*
 * Callbacks through which Interstitial reports load results, display, clicks and dismissal.
 */
package com.galvotor;

public interface InterstitialListener {
    void onReceive();

    void onFail(int errorCode);

    void onPresent();

    void onClicked();

    void onDismissed();
}

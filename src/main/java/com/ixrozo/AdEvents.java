/*
 * Groups the callback interface through which AdController implementations report load, failure,
 * show, click and dismiss.
 */
package com.ixrozo;

public interface AdEvents {
    /** What an AdController reports; onLoadCheck comes when loading failed. */
    interface AdEventListener {
        void onAdLoaded();

        void onLoadCheck();

        void onAdShown();

        void onAdClicked();

        void onAdDismissed();
    }
}

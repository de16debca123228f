/*
 * Listener interface with load success or failure, then display, click and dismiss events, each
 * passed the PkxNative.
 */
package com.galvotor;

/**
 * The outcome of a PkxNative load and the events of the ad it holds.
 */
public interface PkxListener {
    void onLoaded(PkxNative ad);

    void onError(PkxNative ad, CarpError error);

    void onDisplayed(PkxNative ad);

    void onClick(PkxNative ad);

    void onDismissed(PkxNative ad);
}

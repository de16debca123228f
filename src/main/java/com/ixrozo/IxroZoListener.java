/*
 * Callbacks of an IxroZoNative: failure with an IxroZoError, a completed load, and a click on the
 * registered view.
 */
package com.ixrozo;

public interface IxroZoListener {
    void onError(IxroZoNative ad, IxroZoError error);

    void onAdLoaded(IxroZoNative ad);

    void onClick(IxroZoNative ad);
}

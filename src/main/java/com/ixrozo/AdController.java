/*
 * The contract an ad format implements: start begins loading with a listener, extras, response
 * headers and ad data; show presents the loaded ad.
 */
package com.ixrozo;

import android.content.Context;

import java.util.Map;

/** Loads an ad from the headers handed in and shows it, reporting to the listener. */
public interface AdController {
    void start(Context context, AdEvents.AdEventListener listener, Map<String, Object> extras, Map<String, String> headers, AdData adData);

    void show();
}

/*
 * Callbacks of a web ad load: the ready WebView, an error code with its message, and a preload
 * hook.
 */
package com.ixrozo;

import android.webkit.WebView;

public interface WebAdListener {
    void onLoaded(WebView webView);

    void onError(int errorCode, String errorMessage);

    void preload();
}

/*
 * Process-wide MRAID setup: it turns on cookie acceptance in the shared WebView CookieManager, so
 * it belongs before any ad loads.
 */
package com.ixrozo;

import android.content.Context;
import android.webkit.CookieManager;

public class MraidSdk {
    /** MRAID creatives keep their state in cookies. */
    public static void init(Context context) {
        CookieManager.getInstance().setAcceptCookie(true);
    }
}

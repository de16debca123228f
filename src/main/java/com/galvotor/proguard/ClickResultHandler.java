/*
 * Routes a finished click lookup: clears busy, opens the advertised app directly if it is
 * installed, and otherwise reports and opens the URL in a browser according to mode.
 */
package com.galvotor.proguard;

import android.content.Context;

import com.galvotor.stump.PkxAudience;

public class ClickResultHandler extends BaseClickHandler {

    ClickLoader loader = null;
    FallbackClickLoader fallbackLoader = null;
    public ClickResultHandler(Context context) {
        super(context);
    }

    public final void handleResult(AdClickInfo clickInfo, boolean reported) {
        busy = false;
        if (BrowserPackages.isInstalled(context, clickInfo.packageName)) {
            AdEventTracker.reportTcta(context, clickInfo);
            BrowserPackages.openApp(context, clickInfo.packageName);
            return;
        }
        if (reported) {
            AdEventTracker.reportTct(context, clickInfo);
        }
        // Mode 0 always opens; mode 1 clears suspended and opens only when not oversea; any other
        // mode opens nothing.
        if (clickInfo.mode == 0) {
            openWithFallback(clickInfo, clickInfo.url);
        } else if (clickInfo.mode == 1) {
            clickInfo.suspended = false;
            if(!PkxAudience.isOversea()) {
                openInBrowser(clickInfo, clickInfo.url);
            }
        }
    }
}

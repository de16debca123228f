/*
 * Broadcast receiver for two actions that report on an ad shown or clicked outside the app's
 * screens. Both read a package, tag and URL from the intent extras and build an ad record with
 * Data.create. A show is reported through AdEventTracker. A click is reported, and then the link
 * is opened: Play Store links go to the Play Store app first, and any other link, or a failed
 * store launch, goes to a generic view intent through openUrl, each outcome reported separately.
 */
package com.galvotor.stump;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.galvotor.entity.Data;
import com.galvotor.proguard.AdClickInfo;
import com.galvotor.proguard.AdEventTracker;

public class ToughSplashReportReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.fi.action.ACTION_TOUGH_SHOW".equals(action)) {
            String pkg = intent.getStringExtra("pkg");
            String tag = intent.getStringExtra("tag");
            String url = intent.getStringExtra("url");

            // A show needs only pkg and tag, so url may be null or empty here.
            if (!TextUtils.isEmpty(pkg) && !TextUtils.isEmpty(tag)) {
                // The package name is passed twice, as both of Data.create's first two string
                // arguments.
                Data ad = Data.create(context, pkg, pkg, url);
                AdEventTracker.reportShowRecord(context, new AdClickInfo(ad));
            }
        } else if ("com.fi.action.ACTION_TOUGH_HANDLE_CLICK".equals(action)) {
            String pkg = intent.getStringExtra("pkg");
            String tag = intent.getStringExtra("tag");
            String url = intent.getStringExtra("url");

            // A click is ignored unless pkg, tag and url are all present, since a URL is needed to
            // open anything.
            if (!TextUtils.isEmpty(pkg) && !TextUtils.isEmpty(tag) && !TextUtils.isEmpty(url)) {
                Data ad = Data.create(context, pkg, pkg, url);
                AdClickInfo clickInfo = new AdClickInfo(ad);

                AdEventTracker.onTctcClick(context, clickInfo);
                // Google Play links are opened in the Play Store app first
                if (url != null && url.trim().length() != 0
                        && (url.startsWith("http://market.android.com")
                        || url.startsWith("https://market.android.com")
                        || url.startsWith("https://play.google.com")
                        || url.startsWith("http://play.google.com")
                        || url.startsWith("market://"))) {
                    // The link opened is clickInfo.url from the built record, while the store
                    // check above tests the raw extra.
                    String gpUrl = clickInfo.url;
                    Uri uri = Uri.parse(gpUrl);
                    intent = new Intent("android.intent.action.VIEW", uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Restricting the intent to the Play Store package makes startActivity throw
                    // when that app is missing. The catch turns this into the fallback to openUrl
                    // instead of a chooser.
                    intent.setPackage("com.android.vending");
                    boolean found = true;
                    try {
                        context.startActivity(intent);
                        // Reached only when the store launch did not throw.
                        AdEventTracker.onTctpClick(context, clickInfo);
                    } catch (Exception e) {
                        found = false;
                    }
                    if (!found) {
                        openUrl(context, clickInfo);
                    }
                } else {
                    openUrl(context, clickInfo);
                }
            }
        }
    }

    private static void openUrl(Context context, AdClickInfo clickInfo) {
        try {
            // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an Activity.
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(clickInfo.url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            AdEventTracker.onTctbClick(context, clickInfo);
        } catch (Exception e) {
            // Any launch failure, such as no app handling the URL, is reported instead of thrown.
            AdEventTracker.reportOpenFailed(context, clickInfo);
        }
    }
}

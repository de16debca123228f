/*
 * Opens an ad's target URL in a browser app and shows a custom-layout toast when no app can open
 * it. openInBrowser is guarded by the busy flag, reports the click, resolves the URL's handlers,
 * picks a preferred browser and launches it with Custom Tabs extras, reporting failure when there
 * is no URL or no handler. Subclasses clear busy before each new open, and handler carries the
 * toast work to the main looper.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galvotor.common.tough.R;

import java.util.List;

public abstract class BaseClickHandler implements Handler.Callback {

    protected static final String TAG = "dr";
    protected String referrer = "";
    Context context;
    Toast toast;
    protected Handler handler;
    /**
     * Set by openInBrowser and never cleared in this class, so later calls return early until a
     * subclass resets it; volatile so that reset is seen across threads.
     */
    protected volatile boolean busy;

    public BaseClickHandler(Context context) {
        this.context = context;
        // The Handler binds to the current looper, so it is only created when this object is
        // constructed on the main thread; otherwise handler stays null.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            handler = new Handler(this);
        }
    }

    protected final void showToast(int messageId) {
        final String message = context.getString(messageId);
        // Posted so the Toast is built and shown on the handler's looper; one Toast instance is
        // reused, with its view replaced by a freshly inflated layout each time.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (null == toast) {
                    toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                }
                View view = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
                TextView textView = view.findViewById(R.id.toast_message);
                textView.setText(message);
                toast.setView(view);
                toast.show();
            }
        });
    }

    protected final void openWithFallback(AdClickInfo clickInfo, String config) {
        openInBrowser(clickInfo, config);
    }

    protected void openInBrowser(final AdClickInfo clickInfo, String config) {
        if (busy) {
            return;
        }
        busy = true;
        RatingReporter.reportClick(context, clickInfo, referrer);
        if (null == config) {
            AdEventTracker.reportOpenFailed(context, clickInfo);
        } else {
            // NEW_TASK is needed because context need not be an Activity.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(config));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PackageManager pm = context.getPackageManager();
            ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (null == info) {
                showToast(R.string.fi_no_browser_play);
                AdEventTracker.reportOpenFailed(context, clickInfo);
            } else {
                List<ResolveInfo> browserList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                List<String> priority = BrowserPackages.getPriorityBrowsers(context);
                String customBrowser = null;
                // The outer loop runs over the priority list, so its order wins: with priorities
                // [X, Y] and resolved handlers [Y, X], X is chosen. Without any match the first
                // resolved handler is used.
                for (String name : priority) {
                    for (ResolveInfo browser : browserList) {
                        String packageName = browser.activityInfo.packageName;
                        if (name.equals(packageName)) {
                            customBrowser = name;
                            break;
                        }
                    }

                    if (null != customBrowser) {
                        break;
                    }
                }

                if (null == customBrowser) {
                    customBrowser = browserList.get(0).activityInfo.packageName;
                }

                // Restricts the intent to the chosen package so only that browser receives it.
                intent.setPackage(customBrowser);

                // Launch with Custom Tabs
                String packageName = context.getPackageName();
                intent.putExtra("android.support.customtabs.extra.SESSION", packageName);
                intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);
                context.startActivity(intent);
                AdEventTracker.onTctbClick(context, clickInfo);
            }
        }
    }

    /**
     * Returning false leaves messages unconsumed, so the Handler's own handling still runs.
     */
    @Override
    public boolean handleMessage(Message message) {
        return false;
    }
}

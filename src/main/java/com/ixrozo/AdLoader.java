/*
 * start takes the HTML from the headers and the broadcast id from the extras, then renders the
 * HTML off-screen in a WebView to learn whether it loads, reporting once through the listener.
 * show registers a local broadcast receiver for all three BroadcastAction names of that id,
 * launches the HTML activity with the same markup and releases the WebView. The receiver stays
 * registered until an action other than present or clicked arrives, then removes itself.
 */
package com.ixrozo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixrozo.interstitial.htmlInterstitial.IxroZoHtmlIsActivity;

import java.util.Map;

/**
 * Loads the inline HTML of an ad ("Html-Response-Body") in a WebView: onAdLoaded when the page has
 * finished, onLoadCheck when it failed. show() opens it in IxroZoHtmlIsActivity, whose broadcasts
 * for the extras' "broadcastIdentifier" come back as onAdShown, onAdClicked and onAdDismissed.
 */
public class AdLoader implements AdController {
    private Context context;
    private AdEvents.AdEventListener listener;
    private String html;
    private long id;
    /**
     * Set by the first finish or error. onPageFinished reports onAdLoaded at most once, and after
     * an error the finish of the error page that follows is ignored.
     */
    private boolean loaded;
    WebView webView;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            // Actions are compared by their id-suffixed names, e.g. id 42 gives
            // com.ixrozo.action.INTERSTITIAL_AD_PRESENT.42.
            if (BroadcastAction.INTERSTITIAL_AD_PRESENT.forPlacement(id).equals(action)) {
                listener.onAdShown();
            } else if (BroadcastAction.INTERSTITIAL_AD_CLICKED.forPlacement(id).equals(action)) {
                listener.onAdClicked();
            } else {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                listener.onAdDismissed();
            }
        }
    };

    @Override
    public void start(Context context, final AdEvents.AdEventListener listener, Map<String, Object> extras, Map<String, String> headers, AdData adData) {
        this.context = context;
        this.listener = listener;
        html = headers.get("Html-Response-Body");
        // The extra must be present and a Long; a missing value fails at unboxing.
        id = (Long) extras.get("broadcastIdentifier");
        webView = new WebView(context);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!loaded) {
                    loaded = true;
                    listener.onAdLoaded();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // the error page that follows is no loaded ad
                loaded = true;
                listener.onLoadCheck();
            }
        });
        // The base URL lets relative links in the markup resolve against SdkUtils.BASE_URL.
        webView.loadDataWithBaseURL(SdkUtils.BASE_URL, html, "text/html", "UTF-8", null);
    }

    @Override
    public void show() {
        IntentFilter filter = new IntentFilter();
        for (BroadcastAction action : BroadcastAction.values()) {
            filter.addAction(action.forPlacement(id));
        }
        // The receiver is registered before the activity starts, so the activity's present
        // broadcast can be heard.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        IxroZoHtmlIsActivity.start(context, id, html);
        // The activity receives the HTML string and not this view, so the WebView that only tested
        // loading is freed.
        webView.destroy();
    }
}

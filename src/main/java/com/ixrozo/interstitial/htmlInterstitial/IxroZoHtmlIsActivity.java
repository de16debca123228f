/*
 * Full-screen interstitial that shows either a placement's cached ad, loaded by its url, or HTML
 * passed in the intent. It reports its life as broadcasts: present on first creation, clicked for
 * each user-tapped link, and dismissed when it finishes. The placement path hands the ad over
 * through InterstitialCache keyed by pid, so start must run before onCreate reads it. A missing
 * entry finishes the activity at once, without any broadcast.
 */
package com.ixrozo.interstitial.htmlInterstitial;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixrozo.BroadcastAction;
import com.ixrozo.ChannelNative;
import com.ixrozo.InterstitialCache;
import com.ixrozo.IxroZoNative;
import com.ixrozo.R;
import com.ixrozo.SdkUtils;

/**
 * Shows an HTML ad full screen: the url of a placement's ad (its broadcasts carry adid and logid),
 * or inline HTML (its broadcasts go to the broadcast id it was started with). A link is a click.
 */
public class IxroZoHtmlIsActivity extends Activity {
    /**
     * Holds the pid for a placement ad or the broadcast id for inline HTML; every broadcast
     * carries it.
     */
    private long id;
    /**
     * Stays null for inline HTML, so those broadcasts carry a null ad.
     */
    private ChannelNative ad;
    /**
     * Set only once the layout is up, so an activity that finished early for a missing ad sends no
     * dismissed broadcast.
     */
    private boolean showing;

    public static void start(Context context, int pid, IxroZoNative nativeAd) {
        // The cache entry is written before the activity starts, so onCreate finds it.
        InterstitialCache.getInstance().put(pid, nativeAd.getRealSource());
        start(context, new Intent().putExtra("pid", pid));
    }

    public static void start(Context context, long broadcastId, String html) {
        start(context, new Intent().putExtra("bid", broadcastId).putExtra("html", html));
    }

    private static void start(Context context, Intent intent) {
        context.startActivity(intent.setClass(context, IxroZoHtmlIsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String html = getIntent().getStringExtra("html");
        if (html == null) {
            // A missing pid extra reads as 0; the int is widened into the long id and narrowed
            // back for the cache lookup.
            id = getIntent().getIntExtra("pid", 0);
            // The cached source is cast to ChannelNative, so any other type stored under this pid
            // throws ClassCastException.
            ad = (ChannelNative) InterstitialCache.getInstance().get((int) id);
            if (ad == null) {
                finish();
                return;
            }
        } else {
            // Read as a long because start stored bid as a long; getIntExtra would not find it.
            id = getIntent().getLongExtra("bid", 0);
        }
        setContentView(R.layout.ixrozo_html_interstitial);
        showing = true;
        WebView webView = findViewById(R.id.ixrozo_is_web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // redirects and script navigations stay in the ad; a tap opens the browser
                if (!request.hasGesture()) {
                    return false;
                }
                // The click broadcast goes out before the browser launch, so it counts even when
                // no app opens the url.
                BroadcastAction.INTERSTITIAL_AD_CLICKED.send(IxroZoHtmlIsActivity.this, id, ad);
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                } catch (ActivityNotFoundException e) {
                    // no app opens it
                }
                return true;
            }
        });
        findViewById(R.id.ixrozo_is_close).setOnClickListener(v -> finish());
        if (html == null) {
            webView.loadUrl(ad.info.contentUrl);
        } else {
            // Inline HTML gets the ad server as its base url, so its relative links and origin
            // resolve there.
            webView.loadDataWithBaseURL(SdkUtils.BASE_URL, html, "text/html", "UTF-8", null);
        }
        // savedInstanceState is null only on a fresh start, so recreation after a configuration
        // change does not send present again.
        if (savedInstanceState == null) {
            BroadcastAction.INTERSTITIAL_AD_PRESENT.send(this, id, ad);
        }
    }

    @Override
    protected void onDestroy() {
        // isFinishing separates a real close (back or the close button) from a destroy for
        // recreation, which must not send dismissed.
        if (showing && isFinishing()) {
            BroadcastAction.INTERSTITIAL_AD_DISMISSED.send(this, id, ad);
        }
        super.onDestroy();
    }
}

/*
 * Hosts MRAID creatives in a JavaScript-enabled WebView. loadContent installs a client that
 * reports the first page finish, or the first main-frame error, to a LoadCallback exactly once.
 * The same client sends user-tapped navigations to viewListener. It also puts a script bridge
 * before the markup, defining window.mraid. The bridge starts in the loading state, and on the
 * page's load event switches to default and runs the queued ready listeners.
 */
package com.ixrozo;

import android.content.Context;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

/**
 * WebView for MRAID markup. The markup gets a small mraid object (state, placement, ready event,
 * open); a link the user opens goes to viewListener.
 */
public class MraidView extends WebView {
    public ViewListener viewListener;
    private final MraidPlacement placement;

    public MraidView(Context context, MraidPlacement placement) {
        super(context);
        this.placement = placement;
        getSettings().setJavaScriptEnabled(true);
    }

    /**
     * Each call replaces the WebView client, so only the latest callback hears about a load;
     * baseUrl is the origin that relative links and cookies resolve against.
     */
    public void loadContent(String baseUrl, String html, final LoadCallback callback) {
        setWebViewClient(new WebViewClient() {
            // Shared by both callbacks so only the first outcome is reported: a finish after an
            // error, or an error after a finish, is ignored.
            private boolean done;

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!done) {
                    done = true;
                    callback.onLoaded();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors of subresources such as images or scripts do not fail the ad; only an
                // error of the main document does.
                if (request.isForMainFrame() && !done) {
                    done = true;
                    callback.onFailed();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Navigations without a user gesture, such as redirects, load inside the view, and
                // so does every navigation when no listener is set; returning true cancels the
                // in-view load of a tapped link.
                if (!request.hasGesture() || viewListener == null) {
                    return false;
                }
                viewListener.onOpen(request.getUrl().toString());
                return true;
            }
        });
        // getPlacementType returns the enum name lowercased with Locale.ROOT, e.g. INLINE gives
        // 'inline' whatever the device locale. addEventListener keeps only 'ready' handlers, and
        // they run once at window load, after state becomes 'default'.
        String bridge = "<script>window.mraid={state:'loading',ready:[],getVersion:function(){return '2.0'},"
                + "getState:function(){return this.state},getPlacementType:function(){return '"
                + placement.name().toLowerCase(Locale.ROOT) + "'},isViewable:function(){return true},"
                + "addEventListener:function(e,f){if(e=='ready')this.ready.push(f)},removeEventListener:function(){},"
                + "open:function(u){location.href=u},close:function(){},useCustomClose:function(){}};"
                + "addEventListener('load',function(){mraid.state='default';mraid.ready.forEach(function(f){f()})});</script>";
        // The bridge comes first in the document, so mraid exists before any creative script runs.
        loadDataWithBaseURL(baseUrl, bridge + html, "text/html", "UTF-8", null);
    }

    public interface ViewListener {
        void onOpen(String url);
    }

    public interface LoadCallback {
        void onLoaded();

        void onFailed();
    }
}

/*
 * Wraps a JavaScript-enabled WebView for one banner and routes its WebViewClient callbacks to a
 * WebAdListener. A done flag for each client makes the first page finish, main-frame network error
 * or main-frame HTTP error the only outcome reported; later callbacks are ignored. Navigations the
 * user starts are intercepted: the click is tracked through AdTracker and the URL is handed to an
 * external ACTION_VIEW activity.
 */
package com.ixrozo;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The WebView of an HTML/url banner. The listener hears once: loaded or failed. A link the user
 * opens is tracked as a click and shown in the browser.
 */
public class AdWebContainer {
    public WebView webView;
    public AdData adData;

    public AdWebContainer(final Context context, AdData adData, final WebAdListener listener) {
        this.adData = adData;
        this.webView = new WebView(context);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.setWebViewClient(new WebViewClient() {
            private boolean done;

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!done) {
                    done = true;
                    // preload comes just before onLoaded on the same first finish.
                    listener.preload();
                    listener.onLoaded(view);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failures of subresources such as images do not fail the ad; only the main
                // document counts.
                if (request.isForMainFrame() && !done) {
                    done = true;
                    listener.onError(error.getErrorCode(), String.valueOf(error.getDescription()));
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (request.isForMainFrame() && !done) {
                    done = true;
                    // For example, a main page answered with 404 reports onError(404, the
                    // response's reason phrase).
                    listener.onError(response.getStatusCode(), response.getReasonPhrase());
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Navigations without a user gesture, such as redirects or script loads, stay
                // inside the WebView and are not counted as clicks.
                if (!request.hasGesture()) {
                    return false;
                }
                // The click is tracked before the launch, so it is counted even when no app can
                // open the URL.
                AdTracker.trackClick(context, AdWebContainer.this.adData);
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException ignored) {
                }
                // Returning true keeps the WebView on the ad page instead of following the link.
                return true;
            }
        });
    }
}

/*
 * Drives HostActivity under Robolectric for about eight seconds, interleaving main-looper idling
 * with fake page loads and fake user closes. The WebEngine shadow collects each WebView that
 * receives a page, and the loop later calls that view's WebViewClient.onPageFinished. A browser
 * activity is registered for http and https, and the SIM is marked ready before the activity is
 * created. Any activity the run starts by explicit component is built, finished and destroyed in
 * the same pass, and the content view tree is printed once the loop ends.
 */
package com.example.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs HostActivity under Robolectric (the Android host here) for a few seconds, against the stub server that
 * example/run started. It plays the device (a phone on mobile data with its SIM ready), the web engine (a page
 * given to a WebView finishes) and the user (each ad screen that opens is closed again).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExampleRun.WebEngine.class)
public class ExampleRun {

    /** The web engine: each WebView given a page is remembered, and the run finishes its page. */
    @Implements(WebView.class)
    public static class WebEngine extends ShadowWebView {
        /**
         * A copy-on-write list, so the run loop can remove entries while it iterates over its
         * snapshot, and loads from other threads never break that iteration.
         */
        static final List<WebView> loading = new CopyOnWriteArrayList<>();
        @RealObject WebView real;

        @Implementation
        protected void loadUrl(String url) {
            // The real load runs first so that getLastLoadedUrl already holds this url when the
            // loop reports the page as finished.
            super.loadUrl(url);
            loading.add(real);
        }

        @Implementation
        protected void loadDataWithBaseURL(String base, String data, String mime, String encoding, String history) {
            super.loadDataWithBaseURL(base, data, mime, encoding, history);
            loading.add(real);
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        IntentFilter browsing = new IntentFilter(Intent.ACTION_VIEW);
        browsing.addCategory(Intent.CATEGORY_DEFAULT);
        browsing.addDataScheme("http");
        browsing.addDataScheme("https");
        // Registers an activity with a DEFAULT-category ACTION_VIEW filter for http and https. A
        // web url resolved with MATCH_DEFAULT_ONLY, as BrowserPackages.isAvailable does, then
        // finds an activity.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, browsing);
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class);
        // Set on the controller's activity before setup(), so the state is already in place when
        // onCreate runs.
        shadowOf(host.get().getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        host.setup();
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            // Runs the tasks posted to the main looper, including HttpFetcher callbacks and
            // runOnUiThread posts from background threads.
            shadowOf(Looper.getMainLooper()).idle();
            for (WebView web : WebEngine.loading) {
                WebEngine.loading.remove(web);
                // A view with no client gets no callback, but it has still been taken off the
                // list.
                if (shadowOf(web).getWebViewClient() != null) {
                    shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
                }
            }
            // Pops one started intent per pass; implicit intents with no component are consumed
            // here without being opened.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                System.out.println("host: the ad screen " + started.getComponent().getShortClassName() + " opens, then is closed");
                // The component's class must be on the test classpath and must be an Activity, or
                // the run fails with an exception.
                Class<? extends Activity> screen = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> opened = Robolectric.buildActivity(screen, started).setup();
                // finish() followed by the lifecycle calls makes the screen's onDestroy run, which
                // is where dismissal is reported.
                opened.get().finish();
                opened.pause().stop().destroy();
            }
            // Gives background threads such as fetches and image downloads time to advance between
            // passes.
            Thread.sleep(20);
        }
        System.out.println("host: the screen holds " + tree(host.get().findViewById(android.R.id.content)));
        host.pause().stop().destroy();
        // Runs whatever the destroy calls posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a one-line outline of the hierarchy from simple class names, recursing depth first.
     * For example, a group holding two leaf views prints "Group [A, B]", and an empty group prints
     * only its own name.
     */
    private static String tree(View view) {
        StringBuilder sb = new StringBuilder(view.getClass().getSimpleName());
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
            sb.append(" [");
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(i > 0 ? ", " : "").append(tree(((ViewGroup) view).getChildAt(i)));
            }
            sb.append("]");
        }
        return sb.toString();
    }
}

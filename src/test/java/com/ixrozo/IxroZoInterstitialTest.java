/*
 * Drives IxroZoInterstitial from start to finish against the Stub ad server, recording each
 * listener callback as a string in events. Each test writes a placement's JSON answer, loads it
 * until receive is reported, shows it, and works the activity that show starts. Three kinds of ad
 * are covered: a native ad with a title and clickUrl shown in IxroZoInterstitialActivity, inline
 * markup (adType 44) that AdLoader preloads in a WebView, and a contentUrl ad (adType 45); both
 * HTML kinds are shown in IxroZoHtmlIsActivity. Further tests check the inline cache window, how
 * broadcasts are filtered, and the report sent when show is called offline.
 */
package com.ixrozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixrozo.interstitial.htmlInterstitial.IxroZoHtmlIsActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import support.Stub;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ixrozo") // its System.currentTimeMillis() follows the looper clock
public class IxroZoInterstitialTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Callbacks in arrival order; load removes its own receive entry, so each test's assertions
     * see only what happens after loading.
     */
    private final List<String> events = new ArrayList<>();
    private final IxroZoInterstitialListener listener = new IxroZoInterstitialListener() {
        public void onAdReceive() { events.add("receive"); }
        public void onAdFail(int errorCode) { events.add("fail " + errorCode); }
        public void onAdPresent() { events.add("present"); }
        public void onAdClicked() { events.add("click"); }
        public void onAdDismissed() { events.add("dismiss"); }
    };

    @Before
    public void startStub() throws Exception {
        Stub.start();
    }

    /** Writes the server's answer for the placement, then loads it until received. */
    private IxroZoInterstitial load(int pid, String ad) throws Exception {
        // Every answer holds one ad at level 3, the report level under which the offline test
        // expects its no-network event to be sent.
        Stub.put("ixrozo.example/ad/" + pid + ".json", "{\"level\":3,\"ads\":[" + ad + "]}");
        IxroZoInterstitial interstitial = new IxroZoInterstitial(app, pid);
        interstitial.setInterstitialListener(listener);
        interstitial.load();
        // An inline HTML ad may report receive only after its preload page finishes, so the wait
        // also ends as soon as AdLoader holds a WebView.
        assertTrue(Stub.await(() -> events.contains("receive") || preloadView(interstitial) != null));
        WebView view = preloadView(interstitial);
        if (view != null) {
            // Robolectric never finishes a page on its own, so the preload is completed by calling
            // onPageFinished directly with SdkUtils.BASE_URL.
            shadowOf(view).getWebViewClient().onPageFinished(view, SdkUtils.BASE_URL);
        }
        // Removing receive proves it was the first event and leaves events empty for the test
        // body.
        assertEquals("receive", events.remove(0));
        return interstitial;
    }

    /** The WebView in which AdLoader loads an inline HTML ad. */
    private static WebView preloadView(IxroZoInterstitial interstitial) {
        try {
            // adLoader is private, so it is read by reflection; a renamed or missing field fails
            // the test as an AssertionError instead of looking like no preload.
            Field field = IxroZoInterstitial.class.getDeclaredField("adLoader");
            field.setAccessible(true);
            AdLoader loader = (AdLoader) field.get(interstitial);
            return loader == null ? null : loader.webView;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Under Robolectric, show only records the intent it started. The intent is checked to name
     * the expected activity class, that activity is built from it and taken through setup, and the
     * looper is idled so work the activity posted has run.
     */
    private <T extends Activity> ActivityController<T> showAndOpen(IxroZoInterstitial interstitial, Class<T> type) {
        interstitial.show();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private void close(ActivityController<?> controller) {
        // A click alone does not run the activity's remaining lifecycle under Robolectric, so
        // pause, stop and destroy are driven by hand; the idle lets a posted dismiss callback run.
        controller.get().findViewById(R.id.ixrozo_is_close).performClick();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A navigation in the ad's page: a tap, or a redirect or script when there is no gesture. */
    private static WebResourceRequest navigation(String url, boolean gesture) {
        // Always a main-frame GET; a request without a gesture is marked as a redirect.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return !gesture; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private void broadcast(BroadcastAction action, int pid, String adId, String logId) {
        // forPlacement scopes the action to one placement, and adid and logid travel as extras so
        // the receiver can match them against the loaded ad; the idle delivers the local broadcast
        // before anything is asserted.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(action.forPlacement(pid)).putExtra("adid", adId).putExtra("logid", logId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nativeAdIsLoadedShownClickedAndDismissed() throws Exception {
        // A native ad is ready as soon as receive is reported, and showing it uses up that
        // readiness.
        IxroZoInterstitial interstitial = load(301, "{\"adId\":7,\"logId\":\"l7\",\"title\":\"Seven\",\"clickUrl\":\"https://files.example/7\"}");
        assertTrue(interstitial.isReadyToShow());

        ActivityController<IxroZoInterstitialActivity> controller = showAndOpen(interstitial, IxroZoInterstitialActivity.class);
        assertEquals("Seven", ((TextView) controller.get().findViewById(R.id.ixrozo_is_title)).getText().toString());
        assertFalse(interstitial.isReadyToShow());
        // The call-to-action opens clickUrl as the next started activity and adds click to events.
        controller.get().findViewById(R.id.ixrozo_is_cta).performClick();
        assertEquals("https://files.example/7", shadowOf(app).getNextStartedActivity().getDataString());
        close(controller);
        assertEquals(List.of("present", "click", "dismiss"), events);
        interstitial.destroy();
    }

    @Test
    public void inlineHtmlAdShowsThroughAdLoaderAndDropsRepeatsWithin50Ms() throws Exception {
        // The mraidMarkup is loaded as data into the activity's WebView rather than fetched from a
        // URL.
        IxroZoInterstitial interstitial = load(302, "{\"adId\":8,\"adType\":44,\"mraidMarkup\":\"<p>ad</p>\"}");
        assertTrue(interstitial.isReadyToShow());

        ActivityController<IxroZoHtmlIsActivity> controller = showAndOpen(interstitial, IxroZoHtmlIsActivity.class);
        WebView web = controller.get().findViewById(R.id.ixrozo_is_web);
        assertEquals("<p>ad</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertFalse(interstitial.isReadyToShow());
        // A present broadcast for another placement (157) must not add a second present to events.
        broadcast(BroadcastAction.INTERSTITIAL_AD_PRESENT, 157, null, null);
        // Idling 60 ms moves the navigations below past the 50 ms window in which repeated events
        // are dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        // A load without a gesture is left to the WebView (false) and does not count as a click; a
        // tapped link is taken over (true) and becomes the single click in events.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, navigation("https://files.example/r", false)));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, navigation("https://files.example/8", true)));
        close(controller);
        assertEquals(List.of("present", "click", "dismiss"), events);
        interstitial.destroy();
    }

    @Test
    public void htmlUrlAdIsReadyOnceAndShowsItsUrl() throws Exception {
        // For adType 45 the activity's WebView loads contentUrl.
        IxroZoInterstitial interstitial = load(303, "{\"adId\":9,\"logId\":\"l9\",\"adType\":45,\"contentUrl\":\"https://files.example/9.html\"}");
        assertTrue(interstitial.isReadyToShow());

        ActivityController<IxroZoHtmlIsActivity> controller = showAndOpen(interstitial, IxroZoHtmlIsActivity.class);
        assertEquals("https://files.example/9.html", shadowOf((WebView) controller.get().findViewById(R.id.ixrozo_is_web)).getLastLoadedUrl());
        assertFalse(interstitial.isReadyToShow());
        // A second show after readiness is used up starts no activity; with no click, events hold
        // only present and dismiss.
        interstitial.show();
        assertNull(shadowOf(app).getNextStartedActivity());
        close(controller);
        assertEquals(List.of("present", "dismiss"), events);
        interstitial.destroy();
    }

    @Test
    public void inlineHtmlCacheWindowIsTheAdsCacheDurationButAtLeastFiveMinutes() throws Exception {
        // cacheDuration is in seconds: 120 s is raised to the five-minute floor, while 1800 s
        // keeps its 30 minutes.
        IxroZoInterstitial shortCache = load(304, "{\"adId\":10,\"adType\":44,\"mraidMarkup\":\"<p>ad</p>\",\"cacheDuration\":120}");
        IxroZoInterstitial longCache = load(305, "{\"adId\":11,\"adType\":44,\"mraidMarkup\":\"<p>ad</p>\",\"cacheDuration\":1800}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertTrue(shortCache.isReadyToShow());
        // Loading again while the ad is still cached reports receive straight away but does not
        // restart the window. At 4 + 2 = 6 minutes the short ad has expired, the long one expires
        // by 31 minutes.
        shortCache.load();
        assertEquals(List.of("receive"), events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFalse(shortCache.isReadyToShow());
        assertTrue(longCache.isReadyToShow());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(25));
        assertFalse(longCache.isReadyToShow());
        shortCache.destroy();
        longCache.destroy();
    }

    @Test
    public void broadcastsForAnotherAdOrLogIdAreIgnored() throws Exception {
        // A click counts only when the placement, adid and logid all match the loaded ad; changing
        // any one of the three is ignored.
        IxroZoInterstitial interstitial = load(306, "{\"adId\":12,\"logId\":\"l12\",\"title\":\"Twelve\"}");
        broadcast(BroadcastAction.INTERSTITIAL_AD_CLICKED, 306, "13", "l12");
        broadcast(BroadcastAction.INTERSTITIAL_AD_CLICKED, 306, "12", "l13");
        broadcast(BroadcastAction.INTERSTITIAL_AD_CLICKED, 307, "12", "l12");
        assertTrue(events.isEmpty());
        broadcast(BroadcastAction.INTERSTITIAL_AD_CLICKED, 306, "12", "l12");
        assertEquals(List.of("click"), events);
        interstitial.destroy();
    }

    @Test
    public void showOfflineSendsTheNoNetworkEventAtReportLevel3() throws Exception {
        IxroZoInterstitial interstitial = load(308, "{\"adId\":14,\"logId\":\"l14\",\"title\":\"Fourteen\"}");
        // Clearing the active network makes show start no activity.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        interstitial.show();
        assertNull(shadowOf(app).getNextStartedActivity());
        // The stub keeps each request's query and body. The test looks for a body holding key ne
        // for sid 308 and requires that it went out with a query starting flag=behavior.
        assertTrue(Stub.await(() -> {
            try {
                JSONArray received = new JSONArray(Stub.received());
                for (int i = 0; i < received.length(); i++) {
                    String body = received.getJSONObject(i).getString("body");
                    if (body.contains("\"key\":\"ne\"") && body.contains("\"sid\":308")) {
                        return received.getJSONObject(i).getString("query").startsWith("flag=behavior");
                    }
                }
                return false;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
        interstitial.destroy();
    }
}

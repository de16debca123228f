/*
 * Tests IxroZoBannerView against the Stub ad server, with PageEngine standing in for the web
 * engine so each test decides when a banner's page finishes. A test stores a placement's answer,
 * puts the banner in a plain Activity, takes the WebView the banner gave a page to, and calls
 * onPageFinished; only then does the banner report loaded and place the view in mraidContainer.
 * Looper time then drives the display and refresh timers that fetch the next ad, the retries after
 * a page never finishes, and the close button. Listener callbacks are recorded in events.
 */
package com.ixrozo.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixrozo.MraidView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import support.Stub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = IxroZoBannerViewTest.PageEngine.class)
public class IxroZoBannerViewTest {
    private static final String PAGE = "http://files.example/banner.html";
    private final List<String> events = new ArrayList<>();
    private final IxroZoBannerListener listener = new IxroZoBannerListener() {
        public void onAdLoaded() { events.add("loaded"); }
        public void onError(String message) { events.add(message); }
    };
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    private Activity activity;

    /** Plays the web engine: remembers the WebView that got the last page, whose load a test then finishes or not. */
    @Implements(WebView.class)
    public static class PageEngine extends ShadowWebView {
        /**
         * Static, so it outlives a test: setUp clears it, and page() clears it after each read so
         * that a later null means no new page was given.
         */
        static WebView last;
        @RealObject WebView real;

        @Implementation
        protected void loadUrl(String url) {
            // Calling super keeps ShadowWebView's own record of the load, which the tests read
            // through getLastLoadedUrl and getLastLoadDataWithBaseURL.
            super.loadUrl(url);
            last = real;
        }

        @Implementation
        protected void loadDataWithBaseURL(String base, String data, String mime, String encoding, String history) {
            super.loadDataWithBaseURL(base, data, mime, encoding, history);
            last = real;
        }
    }

    @Before
    public void setUp() throws Exception {
        Stub.start();
        PageEngine.last = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // a phone on mobile data (Robolectric's default network) with its SIM ready
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
    }

    /**
     * Builds an answer with one ad; refreshSec and displaySec become refreshIntervalSec and
     * displayDurationSec, which one test sets below the banner's minimums.
     */
    private static String ad(long id, int type, String markup, String url, int refreshSec, int displaySec) throws Exception {
        JSONObject ad = new JSONObject().put("adId", id).put("adType", type).put("mraidMarkup", markup).put("contentUrl", url)
                .put("refreshIntervalSec", refreshSec).put("displayDurationSec", displaySec);
        return new JSONObject().put("ads", new JSONArray().put(ad)).toString();
    }

    /** The app's part: the banner in its Activity, loaded with what the ad server holds for pid. */
    private IxroZoBannerView load(int pid, String answer) throws Exception {
        Stub.put("ixrozo.example/ad/" + pid + ".json", answer);
        // Setting the banner as the activity's content attaches it before load is called.
        IxroZoBannerView banner = new IxroZoBannerView(activity, pid, 1, listener);
        activity.setContentView(banner);
        banner.load();
        return banner;
    }

    /** The WebView the banner gave a page to, once it has. */
    private WebView page() throws Exception {
        // Waits because a page is given only after the ad answer has been fetched.
        assertTrue(Stub.await(() -> PageEngine.last != null));
        WebView view = PageEngine.last;
        PageEngine.last = null;
        return view;
    }

    private static WebView finish(WebView view) {
        // Only a finished page counts as loaded; PAGE is passed whatever the view loaded.
        shadowOf(view).getWebViewClient().onPageFinished(view, PAGE);
        return view;
    }

    /**
     * Counts request events reported for one ad id. The comma after the id keeps 4001 from also
     * matching a body with id 40010.
     */
    private static int requests(long adId) throws Exception {
        JSONArray received = new JSONArray(Stub.received());
        int count = 0;
        for (int i = 0; i < received.length(); i++) {
            JSONObject request = received.getJSONObject(i);
            if (request.getString("query").equals("event=request") && request.getString("body").contains("\"adId\":" + adId + ",")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void showsMraidThenHtmlBannerAndClosesIt() throws Exception {
        // Type 66 with markup and no url is shown as an MraidView.
        IxroZoBannerView banner = load(6601, ad(1, 66, "<div>MRAID ad</div>", "", 30, 15));
        WebView mraid = finish(page());
        assertEquals(Arrays.asList("loaded"), events);
        // banner > container > [MRAID view, overlay > [badge, close]]
        assertSame(banner.mraidContainer, banner.getChildAt(0));
        assertTrue(mraid instanceof MraidView);
        assertSame(mraid, banner.mraidContainer.getChildAt(0));
        assertEquals(2, ((ViewGroup) banner.mraidContainer.getChildAt(1)).getChildCount());

        // after the display time the check message loads the next ad: an HTML/url banner
        Stub.put("ixrozo.example/ad/6601.json", ad(2, 55, "", PAGE, 30, 15));
        looper.idleFor(Duration.ofSeconds(15));
        WebView html = finish(page());
        // Type 55 with an empty markup loads contentUrl in an ordinary WebView placed in the same
        // container.
        assertEquals(PAGE, shadowOf(html).getLastLoadedUrl());
        assertSame(html, banner.mraidContainer.getChildAt(0));
        // the next HTML ad takes the same container, and the WebView it replaces is released
        Stub.put("ixrozo.example/ad/6601.json", ad(3, 55, "", PAGE, 30, 15));
        looper.idleFor(Duration.ofSeconds(15));
        WebView next = finish(page());
        assertEquals(1, banner.getChildCount());
        assertSame(next, banner.mraidContainer.getChildAt(0));
        assertTrue(shadowOf(html).wasDestroyCalled());
        // For an HTML ad the overlay is the WebView's first child and its second child is the
        // close button. Clicking it hides the banner, drops its handler so no timer fires again,
        // and reports a close event.
        ViewGroup overlay = (ViewGroup) next.getChildAt(0);
        assertTrue(overlay.getChildAt(1).performClick());

        assertEquals(View.GONE, banner.getVisibility());
        assertNull(banner.handler);
        assertTrue(Stub.await(() -> Stub.received().contains("event=close")));
    }

    @Test
    public void showsOnlyMatchingTypesAndReportsErrors() throws Exception {
        // An ad whose fields don't fit its type reports no channel: type 66 with a url as well as
        // markup, type 55 with markup as well as a url, and type 44 at all. An empty list reports
        // no fill, and no page is ever given.
        load(6602, ad(3, 66, "<div>ad</div>", PAGE, 30, 15));
        load(6603, ad(4, 55, "<div>ad</div>", PAGE, 30, 15));
        load(6604, ad(5, 44, "<div>ad</div>", "", 30, 15));
        load(6605, "{\"ads\":[]}");
        assertTrue(Stub.await(() -> events.size() == 4));
        assertEquals(3, events.stream().filter("no channel"::equals).count());
        assertTrue(events.contains("no fill"));
        assertNull(PageEngine.last);

        events.clear();
        // With no active network the error is reported at once inside load, so no wait is needed.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        load(6606, ad(6, 66, "<div>ad</div>", "", 30, 15));
        assertEquals(Arrays.asList("network error"), events);
    }

    @Test
    public void raisesRefreshAndDisplayTimesToTheMinimums() throws Exception {
        // Both 5 s values are raised. Message 9 is still pending at 14 s and gone at 15 s, and
        // message 8 for this ad is pending at 29 s and gone at 30 s, so the timers run at 15 s and
        // 30 s.
        IxroZoBannerView banner = load(6607, ad(7, 66, "<div>ad</div>", "", 5, 5));
        finish(page());
        // Kept so the check can tie message 8 to this ad object.
        Object ad = banner.currentAd;
        looper.idleFor(Duration.ofSeconds(14));
        assertTrue(banner.handler.hasMessages(9));
        looper.idleFor(Duration.ofSeconds(1));
        assertFalse(banner.handler.hasMessages(9));
        looper.idleFor(Duration.ofSeconds(14));
        assertTrue(banner.handler.hasMessages(8, ad));
        looper.idleFor(Duration.ofSeconds(1));
        assertFalse(banner.handler.hasMessages(8, ad));
    }

    @Test
    public void retriesTwiceAndIgnoresStaleAds() throws Exception {
        // The first page is never finished; the 30 s refresh then gives a second page, for ad
        // 4002.
        IxroZoBannerView banner = load(6608, ad(4001, 55, "", PAGE, 30, 15));
        WebView stale = page();
        Stub.put("ixrozo.example/ad/6608.json", ad(4002, 55, "", PAGE, 30, 15));
        looper.idleFor(Duration.ofSeconds(30));
        WebView retried = page();
        // the first ad's page ends late: its id is stale, so the banner ignores it
        finish(stale);
        assertTrue(events.isEmpty());
        // Nothing is placed in the container while the retried page is unfinished.
        assertEquals(0, banner.mraidContainer.getChildCount());

        // A further 30 s gives one more page; after 90 s more none comes, so the retries stop at
        // two.
        looper.idleFor(Duration.ofSeconds(30));
        page();
        looper.idleFor(Duration.ofSeconds(90));
        assertNull(PageEngine.last);
        assertEquals(2, banner.retryCount);
        assertTrue(Stub.await(() -> {
            try {
                // Each ad id must have been reported by exactly one request event, however many
                // pages it was given.
                return requests(4001) == 1 && requests(4002) == 1;
            } catch (Exception e) {
                // A failed read returns false so the wait keeps polling.
                return false;
            }
        }));
        // The retried page finishing after the retries have run out still reports nothing.
        finish(retried);
        assertTrue(events.isEmpty());
    }
}

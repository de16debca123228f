/*
 * Tests AdEventTracker: which events reach the stats server at each log level, the brecord rows
 * written for shows and clicks, and tracking-URL loading. The static helpers are also used by
 * other test classes. uploaded parses every request the stub received and returns the event
 * objects sent to the stats upload path. event finds one of these by key and field, and rows reads
 * brecord through PkxCacheProvider. The LoadedUrls shadow replaces WebView.loadUrl, so tracking
 * URLs are only recorded and never loaded.
 */
package com.galvotor.proguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import android.webkit.WebView;

import com.galvotor.entity.Data;
import com.galvotor.stats.PkxCacheProvider;
import com.galvotor.stump.PkxAudience;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import support.Stub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdEventTrackerTest.LoadedUrls.class)
public class AdEventTrackerTest {

    @Implements(WebView.class)
    public static class LoadedUrls extends ShadowWebView {
        /**
         * Static and shared across tests, so callers clear it before use.
         */
        static final List<String> urls = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            urls.add(url);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** The events the stats server received: each upload's "events" entries, path and content. */
    public static List<JSONObject> uploaded() {
        List<JSONObject> events = new ArrayList<>();
        try {
            // Stub.received() is read as a JSON array of requests with host, path and body fields.
            JSONArray requests = new JSONArray(Stub.received());
            for (int i = 0; i < requests.length(); i++) {
                JSONObject request = requests.getJSONObject(i);
                // Only uploads to stats.example whose path ends in ts/upload count, which includes
                // environment prefixes such as /test.
                if (!"stats.example".equals(request.getString("host")) || !request.getString("path").endsWith("ts/upload")) {
                    continue;
                }
                JSONArray list = new JSONObject(request.getString("body")).getJSONArray("events");
                for (int j = 0; j < list.length(); j++) {
                    String content = list.getJSONObject(j).getString("content");
                    if (content.startsWith("{")) { // "ipl_ua" holds the user agent
                        // _path and _stype are copied from the request and entry, so tests can
                        // check the upload path and source type.
                        events.add(new JSONObject(content)
                                .put("_path", request.getString("path")).put("_stype", list.getJSONObject(j).getString("stype")));
                    }
                }
            }
        } catch (Exception e) {
            // not received yet
        }
        return events;
    }

    public static JSONObject event(String key, String field, Object value) {
        for (JSONObject event : uploaded()) {
            // Both sides are compared as strings, so an int such as 506 matches a stored "506" or
            // 506.
            if (key.equals(event.optString("key")) && String.valueOf(value).equals(event.optString(field))) {
                return event;
            }
        }
        return null;
    }

    /** brecord rows (show_ts, click_ts) of a logid. */
    public static List<long[]> rows(Application app, String logid) {
        List<long[]> rows = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(PkxCacheProvider.buildUri(app, PkxCacheProvider.BRECORD),
                new String[]{"show_ts", "click_ts"}, "logid=?", new String[]{logid}, null)) {
            while (c.moveToNext()) {
                rows.add(new long[]{c.getLong(0), c.getLong(1)});
            }
        }
        return rows;
    }

    static AdClickInfo nativeRecord(String logid, int sid) {
        Data data = new Data();
        data.sourceType = "native";
        data.title = logid;
        data.sid = sid;
        data.timestamp = 42;
        // timestamp 42 is what the show event is expected to carry as its first ids entry.
        data.packageName = " com.ad.one ";
        return new AdClickInfo(data);
    }

    @Test
    public void showThenClickShareRowReachStatsServerAndTrackingUrlsLoad() throws Exception {
        Stub.start();
        PrefsStore.getInstance(app).putInt("log_priotity", 1);
        AdClickInfo record = nativeRecord("9001", 12);
        AdEventTracker.reportShowRecord(app, record);
        // Reporting the same show twice, then a click, is expected to leave a single brecord row
        // with both show_ts and click_ts set.
        AdEventTracker.reportShowRecord(app, record);
        AdEventTracker.onTctcClick(app, record);

        List<long[]> rows = rows(app, "9001");
        assertEquals(1, rows.size());
        assertTrue(rows.get(0)[0] > 0 && rows.get(0)[1] > 0);
        assertTrue(Stub.await(() -> event("tctc", "logid", "9001") != null));
        assertEquals("native", event("show", "logid", "9001").getString("_stype"));
        assertEquals(42, event("show", "logid", "9001").getJSONArray("ids").getLong(0));
        // Once uploaded, srecord rows are expected to be deleted; this is polled because the
        // upload is asynchronous.
        assertTrue("uploaded events are no longer kept", Stub.await(() -> {
            try (Cursor c = CacheHelper.getInstance(app).db.getReadableDatabase().rawQuery("SELECT count(*) FROM srecord", null)) {
                return c.moveToFirst() && c.getInt(0) == 0;
            }
        }));

        Data data = new Data();
        data.trackingUrls = new String[]{"https://ads.example/t/1", "https://ads.example/t/2"};
        LoadedUrls.urls.clear();
        AdEventTracker.loadTrackingUrls(app, data);
        // Tracking URLs go to a WebView on the main looper, so they are only recorded after it is
        // idled, in array order.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(data.trackingUrls), LoadedUrls.urls);
    }

    @Test
    public void levelGatesEventsButNotTheShowRow() throws Exception {
        Stub.start();
        PrefsStore prefs = PrefsStore.getInstance(app);
        prefs.putInt("log_priotity", 1);
        // At level 1 the key and ne reports are expected to be dropped, while the callback for 503
        // is uploaded.
        AdEventTracker.reportKey(app, "gate", 501);
        AdEventTracker.reportNe(app, 502);
        AdEventTracker.reportCallback(app, 503, "cb");
        // At level 0 even the callback for 504 is dropped, and the show record 505 is uploaded as
        // no event, yet it still writes its brecord row.
        prefs.putInt("log_priotity", 0);
        AdEventTracker.reportCallback(app, 504, "cb");
        AdEventTracker.reportShowRecord(app, nativeRecord("9505", 505));
        AdEventTracker.reportIsShowStart(app, 506);

        // 506 is the last reported, so its arrival is the wait before collecting all uploaded
        // sids.
        assertTrue(Stub.await(() -> event("is_show", "sid", 506) != null));
        List<Integer> sids = new ArrayList<>();
        for (JSONObject event : uploaded()) {
            sids.add(event.optInt("sid"));
        }
        assertTrue(sids.contains(503));
        assertFalse(sids.contains(501) || sids.contains(502) || sids.contains(504) || sids.contains(505));
        assertEquals(1, rows(app, "9505").size());
    }

    @Test
    public void statsUrlFollowsEnvironment() throws Exception {
        Stub.start();
        PrefsStore.getInstance(app).putInt("log_priotity", 3);
        PkxAudience.setEnvironment("test");
        AdEventTracker.reportNe(app, 601);
        assertTrue(Stub.await(() -> event("ne", "sid", 601) != null));
        // The environment is reset before the assertion, so a failure here cannot leave later
        // tests using the test environment.
        PkxAudience.setEnvironment("prod");
        assertEquals("/test/ts/upload", event("ne", "sid", 601).getString("_path"));
    }
}

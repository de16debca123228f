/*
 * Tests that the source-priority config fetched by SourcePriorityHandler is parsed into the shared
 * stores. Each fetch sends message 5 and counts as done once the handler holds message 5 again,
 * which is how the next fetch is scheduled. Every test registers or removes the stub's answer for
 * CONFIG before fetching. The assertions then read the results back from PrefsStore, the
 * slot_cache preferences, BrowserPackages, FullScreenManager and DlConfigPrefs. The stored
 * interval is checked after a normal answer, an unchanged answer and a missing config.
 */
package com.galvotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import com.galvotor.proguard.AdEventTrackerTest;
import com.galvotor.proguard.BrowserPackages;
import com.galvotor.proguard.DlConfigPrefs;
import com.galvotor.proguard.FullScreenManager;
import com.galvotor.proguard.PidConfig;
import com.galvotor.proguard.PrefsStore;
import com.galvotor.proguard.SourcePriorityHandler;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.Stub;

@RunWith(RobolectricTestRunner.class)
public class ConfigFetchTest {
    /**
     * Host and path that the stub answers for the config request; the missing-config test deletes
     * this file and the path-only one under Stub.DATA so that neither can answer.
     */
    private static final String CONFIG = "config.example/nova/slot/getSrcPrio";
    private Application app;
    private PrefsStore prefs;
    private SourcePriorityHandler handler;

    @Before
    public void setUp() throws Exception {
        Stub.start();
        app = RuntimeEnvironment.getApplication();
        prefs = PrefsStore.getInstance(app);
        // Clearing first keeps values left by an earlier test from satisfying the assertions.
        prefs.getPrefs().edit().clear().commit();
        // Two slots, 101 cached and 102 not; both ids later appear in the fetch request's sid
        // parameter.
        PidConfig.getInstance(app).load(new JSONObject("{\"slots\":[{\"pid\":101,\"cache\":1},{\"pid\":102}]}"));
        handler = new SourcePriorityHandler(app);
    }

    /**
     * Returns false if the stub's wait gives up before the follow-up message 5 is queued.
     */
    private boolean fetch() throws InterruptedException {
        handler.sendEmptyMessage(5);
        return Stub.await(() -> handler.hasMessages(5));
    }

    @Test
    public void fetchStoresTheConfigAndSchedulesTheNext() throws Exception {
        // hybrid_config and idle are JSON held as strings, while rater_config and dl_config are
        // objects, so both encodings are expected to be read.
        JSONObject gSwitch = new JSONObject()
                .put("rater_config", new JSONObject().put("switch", 1))
                .put("hybrid_config", "{\"101\":{\"type\":1,\"adTypes\":[\"v\"]}}")
                .put("idle", "{\"sid\":102}")
                .put("dl_config", new JSONObject().put("is", new JSONObject().put("sid", 9).put("switch", 1)));
        // Each weight lands under its own key in prefs: facebook 500 as filbert_101, pubngb 300 as
        // pnb_101, isb 400 as isb_101.
        JSONObject slot = new JSONObject().put("sid", 101).put("wt", new JSONObject().put("facebook", 500).put("pubngb", 300).put("isb", 400))
                .put("priority", new JSONArray().put("facebook").put("download"));
        JSONObject datas = new JSONObject().put("list", new JSONArray().put(slot)).put("logPriority", 1)
                .put("prioTime", 45).put("priorityBrowsers", new JSONArray().put("org.mozilla.firefox"))
                .put("gSwitch", gSwitch.toString());
        Stub.put(CONFIG, new JSONObject().put("datas", datas).toString());

        assertTrue(fetch());
        assertEquals(500, prefs.getInt("filbert_101", 0));
        assertEquals(2000, prefs.getInt("dawn_101", 0));
        assertEquals(300, prefs.getInt("pnb_101", 0));
        assertEquals(400, prefs.getInt("isb_101", 0));
        // The priority array ["facebook","download"] is stored joined by '#'.
        assertEquals("facebook#download", prefs.getString("priotity_101", null));
        assertTrue(app.getSharedPreferences("slot_cache", 0).getString("101", "").contains("facebook"));
        assertEquals(1, prefs.getLevel());
        assertEquals(List.of("org.mozilla.firefox"), BrowserPackages.getPriorityBrowsers(app));
        assertEquals(1, new JSONObject(prefs.getString("rate_config", "{}")).getInt("switch"));
        assertEquals(102, FullScreenManager.getInstance().idleConfig.getInt("sid"));
        assertEquals(1, FullScreenManager.getInstance().hybridConfig.getJSONObject("101").getInt("type"));
        assertEquals(9, DlConfigPrefs.getInt(app, "pid_dl_is", 0));
        // prioTime is in minutes: 45 * 60 * 1000 = 2,700,000 ms.
        assertEquals(45 * 60 * 1000L, prefs.getPriorityInterval());
    }

    @Test
    public void base64DatasIsReadAndAnUnchangedConfigIsNotReadAgain() throws Exception {
        String datas = "{\"logPriority\":2,\"prioTime\":10}";
        // The datas value may also be a Base64 string, encoded here with NO_WRAP so that it holds
        // no line breaks.
        Stub.put(CONFIG, new JSONObject().put("datas", Base64.encodeToString(datas.getBytes(), Base64.NO_WRAP)).toString());
        // Read before the fetch so the unchanged interval can be compared after a prioTime of 10.
        long interval = prefs.getPriorityInterval();
        assertTrue(fetch());
        assertEquals(2, prefs.getLevel());
        // a prioTime under 30 minutes keeps the stored interval
        assertEquals(interval, prefs.getPriorityInterval());

        // The level is zeroed so that a re-parse would show up as 2. The pending message 5 from
        // the first fetch is removed; otherwise the wait in fetch would return at once.
        prefs.putInt("log_priotity", 0);
        handler.removeMessages(5);
        assertTrue(fetch()); // 304: nothing parsed, next fetch still scheduled
        assertEquals(0, prefs.getLevel());
    }

    @Test
    public void missingConfigIsReportedAndRetriedAfterTheStoredInterval() throws Exception {
        new File(Stub.DATA, CONFIG).delete();
        new File(Stub.DATA, "nova/slot/getSrcPrio").delete();
        // Set to 40 minutes; after the failed fetch it is expected to stay at 40 * 60 * 1000 =
        // 2,400,000 ms.
        prefs.setPriorityInterval(40);
        long start = System.currentTimeMillis();
        assertTrue(fetch()); // the stub answers 404
        // The ts bound keeps a srcprio 404 event uploaded by an earlier test from matching.
        assertTrue(Stub.await(() -> AdEventTrackerTest.uploaded().stream().anyMatch(event ->
                "srcprio".equals(event.optString("key")) && event.optInt("code") == 404 && event.optLong("ts") >= start)));
        // %2C is the URL-encoded comma, so the request listed both loaded slots, 101 and 102.
        assertTrue(Stub.received().contains("sid=101%2C102"));
        assertEquals(40 * 60 * 1000L, prefs.getPriorityInterval());
    }
}

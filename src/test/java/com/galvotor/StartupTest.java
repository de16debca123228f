/*
 * Tests PkxAudience startup: init saves the slot config, starts its dependent modules and fetches
 * the source-priority config from the stub. setUp registers a config answer with level 1 and
 * clears prefs. It also nulls the private static instance field by reflection, so each test runs a
 * fresh init and waits for its own fetch. fetched polls until ls_priotity_client holds a positive
 * value, which the tests use as the sign that the fetch finished.
 */
package com.galvotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.facebook.ads.AudienceNetworkAds;
import com.galvotor.proguard.ForegroundMonitor;
import com.galvotor.proguard.PidConfig;
import com.galvotor.proguard.PrefsStore;
import com.galvotor.proguard.TimeStrategy;
import com.galvotor.stump.PkxAudience;

import java.lang.reflect.Field;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.Stub;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private Application app;
    private PrefsStore prefs;

    @Before
    public void setUp() throws Exception {
        Stub.start();
        // The answer sets logPriority 1, which the first test reads back as the level.
        Stub.put("config.example/nova/slot/getSrcPrio", "{\"datas\":{\"logPriority\":1,\"prioTime\":60}}");
        app = RuntimeEnvironment.getApplication();
        prefs = PrefsStore.getInstance(app);
        prefs.getPrefs().edit().clear().commit();
        // each test starts the SDK afresh, so each one schedules (and waits for) its own config fetch
        Field instance = PkxAudience.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private boolean fetched() throws InterruptedException {
        return Stub.await(() -> prefs.getLong("ls_priotity_client") > 0);
    }

    @Test
    public void initSavesTheSlotsStartsModulesAndFetchesTheConfig() throws Exception {
        // The trailing "102" adds slot 102 to the requested ids next to the config's 101 and 103;
        // only 101 carries cache 1.
        PkxAudience.init(app, "{\"appsflyer_key\":\"k1\",\"slots\":[{\"pid\":101,\"cache\":1},{\"pid\":103}]}", "102");

        PidConfig slots = PidConfig.getInstance(app);
        assertEquals(Set.of(101, 102, 103), slots.requestSids);
        assertEquals(Set.of(101), slots.cachedSids);
        assertTrue(prefs.getString("pid_config", "").contains("103"));
        // The appsflyer_key value is expected in the appsflyer-data preferences as devKey.
        assertEquals("k1", app.getSharedPreferences("appsflyer-data", 0).getString("devKey", null));
        assertTrue(ForegroundMonitor.registered);
        assertTrue(AudienceNetworkAds.isInitialized(app));
        assertTrue(fetched());
        assertEquals(1, prefs.getLevel());
        assertTrue(TimeStrategy.getInstance().loaded);

        // a config with a slot without "pid" is refused whole: the slots stay
        PkxAudience.init(app, "{\"slots\":[{\"pid\":104},{\"cache\":1}]}");
        assertEquals(Set.of(101, 102, 103), slots.requestSids);
        assertEquals(Set.of(101), slots.cachedSids);
    }

    @Test
    public void initWithJsonInAssetsReadsPkxGameIds() throws Exception {
        // initWithJsonInAssets can replace the default uncaught-exception handler; restoring it in
        // finally keeps later tests from running under it.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        try {
            PkxAudience.initWithJsonInAssets(app);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // The asset file is expected to supply slot 201 and the key asset-key.
        assertTrue(PidConfig.getInstance(app).requestSids.contains(201));
        assertEquals("asset-key", app.getSharedPreferences("appsflyer-data", 0).getString("devKey", null));
        assertTrue(fetched());
    }

    @Test
    public void reportEventReachesTheStatsServerThroughIpl() throws Exception {
        // An empty config still starts the SDK, which reportEvent needs.
        PkxAudience.init(app, "{}");
        Bundle bundle = new Bundle();
        bundle.putInt("level", 7);
        PkxAudience.reportEvent("level_up", bundle);
        assertTrue(Stub.await(() -> Stub.received().contains("/ipl/report") && Stub.received().contains("level_up")));
        assertTrue(fetched());
    }
}

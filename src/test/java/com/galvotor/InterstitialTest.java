/*
 * Drives Interstitial through load and show, recording each listener callback as a string in
 * events, and asserts the exact sequences. Callbacks can arrive on the "iv" thread, hence the
 * CopyOnWriteArrayList. Stub.await is used where main-looper work may run, and awaitOffMain where
 * it must not. Slots are set up by writing ad lists to the stub, Facebook placements through
 * PkxAudience.loadConfigs, source order through PullRequestController, and video or idle behaviour
 * through FullScreenManager. setUp clears prefs and hybridConfig, so every test starts from no
 * stored config. It also registers a browser for http and https so that ad clicks resolve to an
 * activity.
 */
package com.galvotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.galvotor.common.tough.R;
import com.galvotor.proguard.AdEventTrackerTest;
import com.galvotor.proguard.ClickResultHandlerTest;
import com.galvotor.proguard.DlConfigPrefs;
import com.galvotor.proguard.FullScreenManager;
import com.galvotor.proguard.PrefsStore;
import com.galvotor.proguard.SessionCounter;
import com.galvotor.stump.PkxAudience;
import com.pkxapps.carp.video.PkxVideoManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import support.Stub;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    private Application app;
    /**
     * The list is shared between the test thread and callback threads, so it must tolerate
     * concurrent adds and reads.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final InterstitialListener recorder = new InterstitialListener() {
        public void onReceive() { events.add("receive"); }
        public void onFail(int errorCode) { events.add("fail " + errorCode); }
        public void onPresent() { events.add("present"); }
        public void onClicked() { events.add("click"); }
        public void onDismissed() { events.add("dismiss"); }
    };

    @Before
    public void setUp() throws Exception {
        Stub.start();
        app = RuntimeEnvironment.getApplication();
        PrefsStore.getInstance(app).getPrefs().edit().clear().commit();
        FullScreenManager.getInstance().hybridConfig = null;
        // Without a resolvable browser, clicking an ad URL would not start an activity with the
        // URL as its data.
        for (String scheme : new String[]{"http", "https"}) {
            ClickResultHandlerTest.addActivity(app, "com.browser", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, scheme);
        }
    }

    private static void ad(int pid) throws Exception {
        // One ad-server entry for the pid; pids with no such entry load nothing from the ad
        // server.
        Stub.put("ads.example/nova/ad/list/" + pid + ".json", "{\"list\":[{\"title\":\"Tower Run\",\"cta\":\"Play\","
                + "\"packageName\":\"com.tower.run\",\"url\":\"https://files.example/tower\"}]}");
    }

    private Interstitial interstitial(int pid) {
        Interstitial is = new Interstitial(app, pid);
        is.setInterstitialListener(recorder);
        return is;
    }

    /**
     * Waits until at least as many events as expected have arrived, then demands an exact match,
     * so an extra or misordered event fails the test.
     */
    private void await(String... expected) throws Exception {
        Stub.await(() -> events.size() >= expected.length);
        assertEquals(Arrays.asList(expected), events);
    }

    /** Waits without running main-looper work, for callbacks of the "iv" thread. */
    private void awaitOffMain(String event) throws Exception {
        // Polls for up to 500 * 20 ms = 10 s and asserts nothing itself; the caller's await or
        // assertEquals reports a missing event.
        for (int i = 0; i < 500 && !events.contains(event); i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void adServerAdIsShownFullScreenAndReportsClickAndDismiss() throws Exception {
        ad(101);
        Interstitial is = interstitial(101);
        is.load();
        await("receive");
        assertTrue(is.isReadyToShow());
        is.show();
        await("receive", "present");
        // The activity is built from the intent that show started, so it displays the loaded ad's
        // title and CTA.
        ActivityController<InterstitialAlmondActivity> screen = Robolectric.buildActivity(
                InterstitialAlmondActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Activity activity = screen.get();
        assertEquals("Tower Run", ((TextView) activity.findViewById(R.id.galvotor_is_title)).getText().toString());
        TextView cta = activity.findViewById(R.id.galvotor_is_cta);
        assertEquals("Play", cta.getText().toString());
        cta.performClick();
        // The CTA click starts a view of the ad's url through the browser registered in setUp.
        assertEquals("https://files.example/tower", shadowOf(app).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.galvotor_is_close).performClick();
        // Dismiss is only expected after the close click and the activity is torn down.
        screen.pause().stop().destroy();
        await("receive", "present", "click", "dismiss");
    }

    @Test
    public void videoSlotsRotateThroughPlayQueueAndNoneThenWrap() throws Exception {
        ad(102);
        // Slot 102 gets a Facebook placement and tries fbis before download; its hybrid config
        // lists three adTypes, v, fi and n.
        PkxAudience.loadConfigs(app, "{\"slots\":[{\"pid\":102,\"fb\":\"fb_102\"}]}");
        PullRequestController.getInstance(app).updatePriorityChange(102, new String[]{"fbis", "download"});
        FullScreenManager.getInstance().setHybridConfig("{\"102\":{\"type\":1,\"flavor\":3,\"adTypes\":[\"v\",\"fi\",\"n\"],\"videoId\":71}}");
        // A level of 1 lets the is_show event checked below be uploaded.
        PrefsStore.getInstance(app).putInt("log_priotity", 1);
        Interstitial is = interstitial(102);
        is.load();
        await("receive");
        // show is only called once the native holds data; showing earlier could fall on a
        // different path.
        Stub.await(() -> is.getPkxNative().getDuData() != null);
        is.show();
        // The first round is expected to dismiss on its own, with no user action.
        await("receive", "present", "dismiss");
        is.load();
        is.show();
        // The second round presents and stays open, and the started activity carries the slot's
        // pid.
        await("receive", "present", "dismiss", "receive", "present");
        assertEquals(102, shadowOf(app).getNextStartedActivity().getIntExtra("pid", 0));
        // the queued Facebook ad is reported with its own channel, not the slot's download ad
        assertTrue(Stub.await(() -> AdEventTrackerTest.event("is_show", "info", "20-2") != null));
        is.load();
        is.show();
        // The third round again presents and dismisses on its own.
        await("receive", "present", "dismiss", "receive", "present", "receive", "present", "dismiss");
        is.load();
        // A fourth load, once the main looper has drained, is expected to leave SessionCounter at
        // 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, SessionCounter.getCount(app));
    }

    @Test
    public void timeoutKeepsAHeldNativeOrFailsAndALatePlayableIsIgnored() throws Exception {
        ad(103);
        // Slot 104 has no ad-server entry, so only 103 can fall back to the native loaded below.
        FullScreenManager.getInstance().setHybridConfig("{\"103\":{\"type\":1,\"flavor\":3,\"adTypes\":[\"v\"],\"videoId\":72},"
                + "\"104\":{\"type\":1,\"flavor\":3,\"adTypes\":[\"v\"],\"videoId\":73}}");
        Interstitial held = interstitial(103);
        // The native is loaded directly first, so data is already held when the interstitial load
        // begins.
        held.getPkxNative().load();
        Stub.await(() -> held.getPkxNative().getDuData() != null);
        held.load();
        // Runs just one queued main task, so the load starts but nothing after it runs on the main
        // looper.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Moves the clock 21 s ahead, so the load's timeout has passed when the off-main callback
        // is awaited.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(21));
        // The timeout callback comes on the "iv" thread, so waiting must not drain main-looper
        // work.
        awaitOffMain("receive");
        held.show();
        await("receive", "present");

        events.clear();
        Interstitial none = interstitial(104);
        none.load();
        shadowOf(Looper.getMainLooper()).runOneTask();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(21));
        // With no held native and no ad for 104, the timeout gives fail 3001.
        awaitOffMain("fail 3001");
        // Even once video 73 later becomes playable, no receive may follow the failure.
        Stub.await(() -> PkxVideoManager.getVideo(app, 73).isCarpPlayable());
        assertEquals(Arrays.asList("fail 3001"), events);
    }

    @Test
    public void facebookDataCannotBeShown() throws Exception {
        PkxAudience.loadConfigs(app, "{\"slots\":[{\"pid\":105,\"fb\":\"fb_105\"}]}");
        // Slot 105 lists only facebook, and the resulting data is channel 2, which this class
        // cannot show.
        PullRequestController.getInstance(app).updatePriorityChange(105, new String[]{"facebook"});
        Interstitial is = interstitial(105);
        is.load();
        await("fail 1001");
        assertEquals(2, is.getPkxNative().getAdChannelType());
        is.show();
        // show after the failed load must add no callback, not even a second failure.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("fail 1001"), events);
    }

    @Test
    public void promoModesDecideTheFallbackWhenNothingLoads() throws Exception {
        // Pid 106 is stored as full_screen_id, so the last case differs from its neighbour only by
        // the pid matching it.
        PrefsStore.getInstance(app).putInt("full_screen_id", 106);
        // mode, organic user, pid, whether the promo stands in
        Object[][] cases = {{0, true, 108, false}, {1, true, 108, true}, {1, false, 108, false},
                {2, false, 108, true}, {2, true, 108, false}, {3, true, 108, true}, {3, true, 106, false}};
        // No ad-server entry exists for 106 or 108, so the outcome depends only on the mode, user
        // type and pid. Example: {1, true, 108, true} gives receive then present, and {1, false,
        // 108, false} gives fail 1001 twice.
        for (Object[] c : cases) {
            DlConfigPrefs.putInt(app, "key_dl_is_switch_no", (Integer) c[0]);
            PrefsStore.getInstance(app).putBoolean("org_user", (Boolean) c[1]);
            // Prefs persist across cases and are overwritten above, but each case checks its
            // events from empty.
            events.clear();
            Interstitial is = interstitial((Integer) c[2]);
            String first = (Boolean) c[3] ? "receive" : "fail 1001";
            is.load();
            await(first);
            is.show();
            await(first, (Boolean) c[3] ? "present" : "fail 1001");
        }
    }

    @Test
    public void idlePlacementIsGatedByItsLimitPerUserType() throws Exception {
        ad(107);
        FullScreenManager.getInstance().context = app;
        // The idle config names slot 107 as the idle placement, with separate limit and hours
        // arrays.
        FullScreenManager.getInstance().setIdleConfig("{\"sid\":107,\"limit\":[0,2],\"hours\":[1,1]}");
        PrefsStore.getInstance(app).putBoolean("org_user", true);
        Interstitial is = interstitial(107);
        is.load();
        // For an organic user the load is dropped without any callback, neither receive nor fail.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());
        PrefsStore.getInstance(app).putBoolean("org_user", false);
        // The same instance loads again once the user is no longer organic.
        is.load();
        await("receive");
    }

    @Test
    public void aLoadBeforeTheListenerIsSetKeepsLaterLoadsAndDestroyEndsTheThread() throws Exception {
        ad(105);
        PkxAudience.loadConfigs(app, "{\"slots\":[{\"pid\":105,\"fb\":\"fb_105\"}]}");
        PullRequestController.getInstance(app).updatePriorityChange(105, new String[]{"fbis", "download"});
        FullScreenManager.getInstance().setHybridConfig("{\"105\":{\"type\":1,\"flavor\":3,\"adTypes\":[\"fi\"],\"videoId\":74}}");
        // The thread set is taken before construction, so the new "iv" thread can be told apart
        // from any left by earlier tests.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Interstitial is = new Interstitial(app, 105);
        Thread thread = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> "iv".equals(t.getName()) && !before.contains(t)).findFirst().get();
        // the slot's Facebook ad waits in the queue, and the first load takes it before the app sets its listener
        is.getPkxNative().load();
        Stub.await(() -> is.getPkxNative().getDuData() != null);
        // This load runs before a listener is set; its result is expected not to stop later loads
        // from reporting.
        is.load();
        shadowOf(Looper.getMainLooper()).idle();
        is.setInterstitialListener(recorder);
        is.load();
        await("receive");

        is.destroy();
        // Waits at most 5 s for the "iv" thread to end after destroy.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}

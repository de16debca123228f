/*
 * Tests PkxNative source selection, the data it returns, and the view hooks that report display
 * and click. load sets the slot's source order in PullRequestController and then loads a new
 * PkxNative with the recording listener. It clears events before loading and returns once the
 * first callback arrives. Each loaded event records the ad's channel type, so the assertions show
 * which source answered. setUp gives pid 202 an ad-server entry, and that is the only ad-server
 * list in this class.
 */
package com.galvotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.facebook.ads.NativeAd;
import com.galvotor.entity.strategy.Native;
import com.galvotor.stump.PkxAudience;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.Stub;

@RunWith(RobolectricTestRunner.class)
public class PkxNativeTest {
    private Application app;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final PkxListener recorder = new PkxListener() {
        // Recording getAdChannelType lets a test tell which source filled the ad.
        public void onLoaded(PkxNative ad) { events.add("loaded " + ad.getAdChannelType()); }
        public void onError(PkxNative ad, CarpError error) { events.add("error " + error.getErrorCode()); }
        public void onDisplayed(PkxNative ad) { events.add("displayed"); }
        public void onClick(PkxNative ad) { events.add("click"); }
        public void onDismissed(PkxNative ad) { events.add("dismissed"); }
    };

    @Before
    public void setUp() throws Exception {
        Stub.start();
        app = RuntimeEnvironment.getApplication();
        Stub.put("ads.example/nova/ad/list/202.json", "{\"list\":[{\"title\":\"Own ad\"}]}");
    }

    private PkxNative load(int pid, String... priority) throws InterruptedException {
        PullRequestController.getInstance(app).updatePriorityChange(pid, priority);
        PkxNative ad = new PkxNative(app, pid, 1);
        ad.setPkxCarpListener(recorder);
        // Cleared after the listener is attached and before loading, so only this load's callbacks
        // are counted.
        events.clear();
        ad.load();
        Stub.await(() -> !events.isEmpty());
        return ad;
    }

    /**
     * Down and up at (50, 50), which falls inside the view only after it is measured and laid out
     * at 100 x 100.
     */
    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 50, 50, 0));
    }

    @Test
    public void facebookFirstSlotGivesChannel2DataThatTheMediaViewShows() throws Exception {
        PkxAudience.loadConfigs(app, "{\"slots\":[{\"pid\":201,\"fb\":\"fb_201\"}]}");
        // With a Facebook placement for 201 listed first, the data comes from Facebook as channel
        // 2 and wraps a NativeAd.
        Native data = load(201, "facebook", "download").getDuData();
        assertEquals(2, data.getAdChannelType());
        assertTrue(data.getRealData() instanceof NativeAd);

        PkxMediaView mediaView = new PkxMediaView(app);
        int[] clicks = {0};
        mediaView.setFiMediaCallBack(() -> clicks[0]++);
        mediaView.setFiData(data);
        assertEquals(View.VISIBLE, mediaView.getVisibility());
        assertNotNull(mediaView.getFBMediaView(data));
        // Without an exact measure and layout the view would have zero size, and the touch at (50,
        // 50) would miss it.
        mediaView.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        mediaView.layout(0, 0, 100, 100);
        touch(mediaView, MotionEvent.ACTION_DOWN);
        touch(mediaView, MotionEvent.ACTION_UP);
        // A single down and up pair must count as exactly one click on the media callback.
        assertEquals(1, clicks[0]);

        Button button = new Button(app);
        data.registerViewForInteraction(button);
        button.performClick();
        // The listener is expected to have received loaded, displayed and click in this order.
        assertEquals(List.of("loaded 2", "displayed", "click"), events);
    }

    @Test
    public void sourcesAreTriedInOrderAndInstallSlotAdsAreQueued() throws Exception {
        PkxAudience.loadConfigs(app, "{\"slots\":[{\"pid\":203,\"fb\":\"fb_203\"}]}");
        // unknown source, and facebook without a placement id for 202, fall through to the ad server
        load(202, "ogury", "facebook", "download");
        assertEquals(List.of("loaded 4"), events);
        load(203, "fbis", "download");
        // For 203 the fbis ad is queued rather than delivered, and download has no list for 203,
        // so the load fails with 1001.
        assertEquals(List.of("error 1001"), events);
        // The queued fbis entry stays in the slot's pull controller, one item long.
        assertEquals(1, PullRequestController.getInstance(app).getPullController(203).queues.get("fbis").size());
        load(203, "facebook1");
        // The source facebook1 on the same placement loads as channel 10.
        assertEquals(List.of("loaded 10"), events);
    }
}

/*
 * Checks how the splash report broadcasts are handled. A SHOW broadcast opens nothing. A
 * HANDLE_CLICK broadcast opens its URL: a store listing goes to the Play Store app when one can
 * take it, and otherwise to a browser. A show and a later click are stored on one row for the
 * package and leave events that the test then looks up by key.
 */
package com.galvotor.stump;

import static com.galvotor.proguard.AdEventTrackerTest.event;
import static com.galvotor.proguard.AdEventTrackerTest.rows;
import static com.galvotor.proguard.ClickResultHandlerTest.addActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.galvotor.proguard.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import support.Stub;

@RunWith(RobolectricTestRunner.class)
public class ToughSplashReportReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends one tough action for package com.splash.a and idles the main looper so the receiver
     * has run before the next started activity is read. A null result means the broadcast opened
     * nothing.
     */
    private Intent send(String action, String url) {
        app.sendBroadcast(new Intent("com.fi.action.ACTION_TOUGH_" + action)
                .putExtra("pkg", "com.splash.a").putExtra("tag", "t").putExtra("url", url));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void showAndClickAreReportedAndOpenStoreOrBrowser() throws Exception {
        Stub.start();
        // log_priotity is written before the first broadcast so the receiver sees it from the
        // start.
        PrefsStore.getInstance(app).putInt("log_priotity", 1);
        // With checkActivities on, Robolectric lets startActivity through only when a registered
        // activity resolves the intent, so the apps added here decide where a click lands.
        shadowOf(app).checkActivities(true);
        addActivity(app, "com.browser", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "https");
        String store = "https://play.google.com/store/apps/details?id=com.splash.a";

        assertNull(send("SHOW", store));
        Intent opened = send("HANDLE_CLICK", store);
        assertNull("no Play Store: the browser opens", opened.getPackage());
        assertEquals(Uri.parse(store), opened.getData());
        // A single row with both values above zero shows that the click was added to the show's
        // row rather than written as a second row.
        List<long[]> rows = rows(app, "com.splash.a");
        assertEquals("show then click on one row", 1, rows.size());
        assertTrue(rows.get(0)[0] > 0 && rows.get(0)[1] > 0);

        // Once a Play Store activity can take https views, a store link is sent to its package,
        // while a link that is not a store listing still names no package.
        addActivity(app, "com.android.vending", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "https");
        assertEquals("com.android.vending", send("HANDLE_CLICK", store).getPackage());
        assertNull(send("HANDLE_CLICK", "https://files.example/a.html").getPackage());

        // The tctp event may arrive late, so it is awaited; the other keys are then expected to be
        // present already.
        assertTrue(Stub.await(() -> event("tctp", "logid", "com.splash.a") != null));
        for (String key : new String[]{"show", "tctc", "tctb"}) {
            assertTrue(key, event(key, "logid", "com.splash.a") != null);
        }
    }
}

/*
 * Tests the rating prompt shown by Grade.showRatingDialogUntilPermit. The prompt is configured by
 * the rate_config JSON and the org_user flag in PrefsStore, and tracked in the apprater
 * preferences. prompt() returns the dialog a call shows, or null, and touch() taps a star. Each
 * test then checks the outcome of a rating: at or above gp_stars it opens the store listing and
 * sets dontshowagain; below gp_stars, or on cancel, it postpones and counts the show. Timing is
 * steered by rewriting date_firstlaunch, and the switch field is checked against organic and
 * non-organic users.
 */
package com.selrizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.RatingBar;

import com.galvotor.common.tough.R;
import com.galvotor.proguard.InteractiveRatingDialog;
import com.galvotor.proguard.PrefsStore;
import com.galvotor.proguard.RatingDialog;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import support.Stub;

@RunWith(RobolectricTestRunner.class)
public class GradeTest {
    private static final long HOUR = 3600000L;
    private Activity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = activity.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // Statics outlive a test; a config can only turn the new dialog on.
        Grade.newRatingDialog = 0;
        Grade.lastAction = 0;
    }

    @Test
    public void duePromptRatedFiveStarsOpensPlayStoreAndStops() throws Exception {
        Stub.start();
        // new_rating_dialog 1 selects InteractiveRatingDialog, and setFirstShowTime(0) makes the
        // prompt due at once.
        config("{\"switch\":3,\"interval\":24,\"gp_stars\":4,\"new_rating_dialog\":1}", true);
        Grade.setFirstShowTime(0);
        InteractiveRatingDialog dialog = (InteractiveRatingDialog) prompt();
        RatingBar bar = dialog.findViewById(R.id.rating_bar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        touch(bar, 5);
        // A 5-star tap, at or above gp_stars 4, opens the Play Store app by itself within the 2 s
        // idle, with no submit press, and closes the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(5f, bar.getRating(), 0);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        assertFalse(dialog.isShowing());
        assertTrue(prefs.getBoolean("dontshowagain", false));
        assertEquals(1, prefs.getInt("show_count", 0));
        // received() strips backslashes, so the escaped JSON inside the stub's record matches this
        // plain fragment.
        assertTrue(Stub.await(() -> received().contains("\"co\":1,\"action\":0,\"rating\":5")));
        // Once dontshowagain is set, every later call shows nothing.
        assertNull(prompt());
    }

    @Test
    public void aTapOnTheStarTheHintHasLitStands() {
        config("{\"switch\":3,\"gp_stars\":4,\"new_rating_dialog\":1}", true);
        Grade.setFirstShowTime(0);
        Grade.lastRating = 0;
        RatingDialog dialog = prompt();
        RatingBar bar = dialog.findViewById(R.id.rating_bar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        assertEquals(4f, bar.getRating(), 0); // the hint has lit star 4
        // Tapping the star the hint already lit keeps the rating at 4 instead of clearing it, so
        // submit counts it as reaching gp_stars.
        touch(bar, 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(4f, bar.getRating(), 0);
        dialog.findViewById(R.id.rating_submit).performClick();
        assertTrue(prefs.getBoolean("dontshowagain", false));
    }

    @Test
    public void promptWaitsForDelayThenRemindIntervalAndStopsAtTen() {
        config("{\"switch\":3,\"interval\":48,\"gp_stars\":4}", true);
        // The first call records date_firstlaunch and shows nothing; moving that time back 25
        // hours clears the 24-hour delay.
        Grade.setFirstShowTime(24);
        assertNull(prompt());
        long start = prefs.getLong("date_firstlaunch", 0);
        assertTrue(start > 0);
        setStart(start - 25 * HOUR);
        RatingDialog dialog = prompt();
        assertEquals(RatingDialog.class, dialog.getClass());

        touch(dialog.findViewById(R.id.rating_bar), 3); // below gp_stars: submit postpones
        dialog.findViewById(R.id.rating_submit).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(prefs.getBoolean("remindmelater", false));
        assertEquals(1, prefs.getInt("show_count", 0));

        // After a postpone, the 48-hour interval is also measured from date_firstlaunch: 25 hours
        // back is not enough, 49 hours is.
        setStart(System.currentTimeMillis() - 25 * HOUR);
        assertNull(prompt());
        setStart(System.currentTimeMillis() - 49 * HOUR);
        // Cancelling also counts as a show, taking show_count to 2.
        prompt().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, prefs.getInt("show_count", 0));

        // At show_count 10 no prompt comes even when the interval has passed.
        prefs.edit().putInt("show_count", 10).apply();
        setStart(System.currentTimeMillis() - 49 * HOUR);
        assertNull(prompt());
    }

    @Test
    public void switchFollowsUserTypeAndMinStarsOpenStoreInPreferredBrowser() throws Exception {
        Grade.setFirstShowTime(0);
        // switch 1 shows nothing to a non-organic user, switch 2 shows nothing to an organic user,
        // and a config without switch shows nothing; switch 2 with a non-organic user shows the
        // dialog.
        config("{\"switch\":1}", false);
        assertNull(prompt());
        config("{\"switch\":2}", true);
        assertNull(prompt());
        config("{\"interval\":1}", false);
        assertNull(prompt());
        config("{\"switch\":2,\"gp_stars\":4}", false);
        RatingDialog dialog = prompt();

        // No Play Store app: the listing opens in the preferred browser of the two.
        shadowOf(activity.getApplication()).checkActivities(true);
        // b.browser is listed as preferred, so it wins over a.browser although both resolve the
        // https view.
        PrefsStore.getInstance(activity).putString("key_priority_browsers", "[\"b.browser\"]");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        for (String pkg : new String[]{"a.browser", "b.browser"}) {
            ComponentName browser = new ComponentName(pkg, pkg + ".Main");
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        }
        touch(dialog.findViewById(R.id.rating_bar), 4);
        dialog.findViewById(R.id.rating_submit).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(), opened.getDataString());
        assertEquals("b.browser", opened.getPackage());
        assertTrue(prefs.getBoolean("dontshowagain", false));
    }

    private void config(String json, boolean organic) {
        PrefsStore.getInstance(activity).putString("rate_config", json);
        PrefsStore.getInstance(activity).putBoolean("org_user", organic);
    }

    private void setStart(long time) {
        prefs.edit().putLong("date_firstlaunch", time).apply();
    }

    /** The dialog the call shows, or null when it shows none. */
    private RatingDialog prompt() {
        Dialog before = ShadowDialog.getLatestDialog();
        Grade.showRatingDialogUntilPermit(activity);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog after = ShadowDialog.getLatestDialog();
        // Comparing with the latest dialog from before the call tells a newly shown dialog apart
        // from one left by an earlier call.
        return after == before ? null : (RatingDialog) after;
    }

    /** A finger put down and lifted on the given star. */
    private static void touch(RatingBar bar, int star) {
        // x is the centre of the star: left padding plus (star - 0.5) fifths of the inner width.
        // For star 3 on a 100 px bar without padding, that is 50.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * (star - 0.5f) / 5;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.getHeight() / 2f, 0));
        }
    }

    private static String received() {
        try {
            // Returns an empty string on failure so a wait keeps polling.
            return Stub.received().replace("\\", "");
        } catch (Exception e) {
            return "";
        }
    }
}

/*
 * Robolectric tests of PkxAppsFlyerLog's launch and level tracking, read back through PrefsStore
 * counters and event_ keys in appsflyer-data. The first test checks that launches raise the daily
 * count and that the second launch of a day tracks af_oneday_start_count_2. It also checks that,
 * of levels 4 and 5, only level 5 is tracked and reaches Stub. The second test sets last_open_time
 * back by hand to drive the day streak across yesterday, today and a gap of days.
 */
package com.eldedor.af;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galvotor.proguard.PrefsStore;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.Stub;

@RunWith(RobolectricTestRunner.class)
public class PkxAppsFlyerLogTest {
    /**
     * One hour in milliseconds, as a long so that products such as 72 * HOUR cannot overflow int.
     */
    private static final long HOUR = 3600 * 1000L;
    private Application app;
    private PrefsStore store;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        store = PrefsStore.getInstance(app);
        // commit writes at once, so each test starts with no counters and no last open time.
        store.getPrefs().edit().clear().commit();
    }

    private boolean tracked(String event) {
        // An event counts as tracked once appsflyer-data holds an event_ key for it.
        return app.getSharedPreferences("appsflyer-data", 0).contains("event_" + event);
    }

    @Test
    public void launchesAndMilestonesAreCountedAndSent() throws Exception {
        // Stub is started before the first launch, so events sent by any launch can be captured.
        Stub.start();
        PkxAppsFlyerLog.startApp(app);
        // First launch ever: the count and the streak both start at 1.
        assertEquals(1, store.getInt("open_app_count", 0));
        assertEquals(1, store.getInt("sequent_open_app_day", 0));
        PkxAppsFlyerLog.startApp(app);
        assertEquals(2, store.getInt("open_app_count", 0));
        // The second launch of the same day is tracked as af_oneday_start_count_2.
        assertTrue(tracked("af_oneday_start_count_2"));

        PkxAppsFlyerLog.levelAchieved(app, 4);
        PkxAppsFlyerLog.levelAchieved(app, 5);
        // Level 4 is not tracked and level 5 is; sending happens later, so the test waits in
        // Stub.await for af_level_5 to arrive.
        assertTrue(!tracked("af_level_4") && tracked("af_level_5"));
        assertTrue(Stub.await(() -> Stub.received().contains("af_level_5")));
    }

    @Test
    public void streakAndDailyCountAcrossDays() {
        long now = System.currentTimeMillis();
        // Today's local midnight. The last open time is set to the earlier of 23 hours ago and one
        // minute before midnight, so it is always yesterday. At 10:00 it is 11:00 yesterday. At
        // 23:30, 23 hours ago is 00:30 today, so 23:59 yesterday is used.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // yesterday, 1 to 24 hours ago: the streak goes on and the daily count starts over
        store.putLong("last_open_time", Math.min(now - 23 * HOUR, midnight.getTimeInMillis() - 60000));
        store.putInt("sequent_open_app_day", 1);
        store.putInt("open_app_count", 5);
        PkxAppsFlyerLog.startApp(app);
        // A launch yesterday extends the streak from 1 to 2 and restarts the daily count, which
        // was 5, at 1.
        assertEquals(2, store.getInt("sequent_open_app_day", 0));
        assertEquals(1, store.getInt("open_app_count", 0));
        assertTrue(tracked("af_sequent_open_days_2"));

        // again today: counted, the streak stays
        PkxAppsFlyerLog.startApp(app);
        assertEquals(2, store.getInt("sequent_open_app_day", 0));
        assertEquals(2, store.getInt("open_app_count", 0));

        // yesterday's first launch more than 24 hours ago: the streak still goes on
        Calendar yesterday = (Calendar) midnight.clone();
        yesterday.add(Calendar.DATE, -1);
        // Yesterday's midnight is 24 or more hours ago, so the streak has to follow calendar days,
        // not elapsed time.
        store.putLong("last_open_time", yesterday.getTimeInMillis());
        PkxAppsFlyerLog.startApp(app);
        assertEquals(3, store.getInt("sequent_open_app_day", 0));
        assertTrue(tracked("af_sequent_open_days_3"));

        // after a gap of days the streak starts over
        store.putLong("last_open_time", now - 72 * HOUR);
        // Seventy-two hours back skips at least one whole day, so the streak and the daily count
        // both reset to 1.
        PkxAppsFlyerLog.startApp(app);
        assertEquals(1, store.getInt("sequent_open_app_day", 0));
        assertEquals(1, store.getInt("open_app_count", 0));
        // The launch stores its own time, at or after the now taken when the test began.
        assertTrue(store.getLong("last_open_time") >= now);
    }
}

/*
 * Tests ClickResultHandler.handleResult. For a clicked online ad it is expected to show a toast
 * when nothing can open it, or launch the ad's package when installed. Otherwise it opens the URL
 * in a browser, chosen from the stored preference list in list order or else the first one that
 * resolves. addActivity registers fake activities with Robolectric's package manager and is reused
 * by InterstitialTest. Since installed activities build up within a test, its steps must run in
 * the order written.
 */
package com.galvotor.proguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.galvotor.common.tough.R;
import com.galvotor.entity.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClickResultHandlerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** An activity of pkg that handles the action, with the scheme when given. */
    public static void addActivity(Application app, String pkg, String action, String category, String scheme) {
        // The component name is pkg plus ".Main"; addActivityIfNotPresent lets the same package be
        // added more than once.
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        // A null scheme leaves the filter with no data scheme, as used for launcher entries.
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private static AdClickInfo click(String pkg, String url) {
        Data data = new Data();
        data.sourceType = "online";
        data.packageName = pkg;
        data.url = url;
        return new AdClickInfo(data);
    }

    @Test
    public void handleResultOpensAppOrPreferredBrowserOrToasts() {
        // Clears the pool before the browser click, so the td_parse count below starts from zero.
        PoolManager.reset();
        ClickResultHandler handler = new ClickResultHandler(app);
        handler.handleResult(click("com.ad.none", "https://ads.example/c/1"), true);
        // The toast is shown through the main looper, so it is only visible after idling it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.fi_no_browser_play), ShadowToast.getTextOfLatestToast());

        addActivity(app, "com.game.x", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
        // With a launcher activity for the ad's own package, that app opens instead of a browser.
        handler.handleResult(click("com.game.x", "https://ads.example/c/2"), true);
        assertEquals("com.game.x", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        for (String browser : new String[]{"com.other", "com.b1", "com.b2"}) {
            addActivity(app, browser, Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "https");
        }
        // Entries are tried in list order and missing ones skipped: com.absent is not installed,
        // so com.b2 wins over com.b1 and com.other.
        PrefsStore.getInstance(app).putString("key_priority_browsers", "[\"com.absent\",\"com.b2\",\"com.b1\"]");
        handler.handleResult(click("com.ad.three", "https://ads.example/c/3"), true);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("com.b2", opened.getPackage());
        assertEquals(Uri.parse("https://ads.example/c/3"), opened.getData());
        // The intent is expected to carry the Custom Tabs session extra set to the host app's
        // package and the instant-apps extra set to true.
        assertEquals(app.getPackageName(), opened.getStringExtra("android.support.customtabs.extra.SESSION"));
        assertTrue(opened.getBooleanExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", false));
        // A browser click is expected to add one td_parse row for the ad's package.
        try (Cursor c = new PoolDbHelper(app).getReadableDatabase().rawQuery(
                "SELECT count(*) FROM td_parse WHERE pkg=?", new String[]{"com.ad.three"})) {
            assertTrue("browser click pooled", c.moveToFirst() && c.getInt(0) == 1);
        }
    }

    @Test
    public void withoutPreferredBrowserTheFirstResolvedOneOpens() {
        addActivity(app, "com.b1", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "https");
        addActivity(app, "com.b2", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "https");
        // No listed browser is installed, so the choice falls back to the first match the package
        // manager resolves for the URL.
        PrefsStore.getInstance(app).putString("key_priority_browsers", "[\"com.absent\"]");
        new ClickResultHandler(app).handleResult(click("com.ad.four", "https://ads.example/c/4"), false);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://ads.example/c/4"));
        String first = app.getPackageManager().queryIntentActivities(view, PackageManager.MATCH_DEFAULT_ONLY)
                .get(0).activityInfo.packageName;
        assertEquals(first, shadowOf(app).getNextStartedActivity().getPackage());
    }
}

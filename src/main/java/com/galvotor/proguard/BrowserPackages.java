/*
 * Static helpers around the package manager: the saved browser order, whether a web url resolves,
 * whether a package is installed, launching a package, and Base64 decoding of the datas text.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/** Installed packages and the preferred browsers of the config fetch. */
public class BrowserPackages {

    /** The preferred browser packages, in order, as the config fetch saved them. */
    public static List<String> getPriorityBrowsers(Context context) {
        List<String> packages = new ArrayList<>();
        // Expects a JSON array of package names. When nothing is saved, the list is empty. A
        // malformed value keeps whatever names were read before the failure.
        String saved = PrefsStore.getInstance(context).getString("key_priority_browsers", null);
        if (saved != null) {
            try {
                JSONArray array = new JSONArray(saved);
                for (int i = 0; i < array.length(); i++) {
                    packages.add(array.getString(i));
                }
            } catch (Exception e) {
            }
        }
        return packages;
    }

    /** Whether some app can open a web url. */
    public static boolean isAvailable(Context context) {
        // MATCH_DEFAULT_ONLY counts only activities whose filter has CATEGORY_DEFAULT for
        // ACTION_VIEW on http.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        return context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

    public static boolean isInstalled(Context context, String packageName) {
        // Null or empty names return false without asking the package manager.
        if (packageName == null || packageName.length() == 0) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openApp(Context context, String packageName) {
        // Packages without a launch activity give null, and then nothing is started.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            // NEW_TASK is needed when the context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /** The config response may carry datas as Base64 of its JSON text. */
    public static String decode(String datas) {
        // Invalid Base64 makes the decode throw IllegalArgumentException, and the decoded bytes
        // are read as UTF-8.
        return new String(Base64.decode(datas, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}

/*
 * Decides when to show an app-rating prompt and acts on the answer. showRatingDialogUntilPermit
 * first loads the stored rate_config into static fields. It then checks the audience switch and
 * the "apprater" preferences (dontshowagain, show_count, remindmelater, date_firstlaunch), and
 * once the delay has passed it runs RatingDialogTask through TaskRunner. A high enough rating
 * opens the store listing and sets dontshowagain. A low rating, remind-later or cancel goes
 * through postponeRating, which restarts the delay clock. lastRating and lastAction are static and
 * are shared by the dialog callbacks and the report sent for each outcome.
 */
package com.selrizo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.galvotor.proguard.BrowserPackages;
import com.galvotor.proguard.InteractiveRatingDialog;
import com.galvotor.proguard.PrefsStore;
import com.galvotor.proguard.RatingDialog;
import com.galvotor.proguard.RatingReporter;
import com.galvotor.proguard.TaskRunner;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Grade {

    private static final String TAG = "Grade";
    /**
     * Whenever a config is stored, its "interval" replaces this value. A config without that key
     * sets it to 0, so a postponed prompt is due again on the next call.
     */
    private static int remindIntervalHours = 24;
    /**
     * Set by onRate and read by onSubmit and the report. It starts at 0, so with the default
     * minStars of 3, submitting without rating counts as too low.
     */
    static float lastRating;
    /**
     * Sent with each report: remind-later and cancel set it to 0 and submit sets it to 1, while a
     * 5-star rating reports whatever the previous action left.
     */
    static int lastAction = 0;
    /**
     * 1 shows the prompt only to organic users, 2 only to the others, and any other nonzero value
     * to everyone. A stored config without "switch" sets it to 0.
     */
    private static int ratingSwitch = 3; //0:never show
    private static boolean isOrganicUser;
    /**
     * The config does not change this; only setFirstShowTime does.
     */
    private static int firstShowDelayHours = 24;//by default,first show after installed 24 hours!
    /**
     * Kept when "gp_stars" is missing or 0, since optInt returns 0 in that case.
     */
    static int minStars = 3;//stars
    /**
     * The config can only turn this to 1, and nothing here sets it back to 0.
     */
    static int newRatingDialog = 0;//off

    @SuppressLint("NewApi")
    static void applyEditor(SharedPreferences.Editor editor) {
        // apply writes in the background but exists only from API 9, so older devices fall back to
        // the blocking commit.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    public static void setFirstShowTime(int hours) {
        firstShowDelayHours = hours;
    }

    public static void showRatingDialogUntilPermit(Activity activity) {
        WeakReference<Activity> activityRef = new WeakReference<>(activity);

        // The config must load before the switch checks below, because those checks read the
        // fields it sets.
        Grade.loadRateConfig(activityRef.get());

        final SharedPreferences prefs = activityRef.get().getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // The early returns below leave this editor unapplied, so a skipped call writes nothing.
        final SharedPreferences.Editor editor = prefs.edit();

        if (ratingSwitch == 0) return;
        if (ratingSwitch == 1 && !isOrganicUser) return;
        if (ratingSwitch == 2 && isOrganicUser) return;

        boolean hideDialog = prefs.getBoolean("dontshowagain", false);
        if (hideDialog) {
            return;
        }
        int count = prefs.getInt("show_count", 0);
        // Ten recorded showings stop the prompts, since the task stores each showing's number in
        // show_count.
        if (count >= 10) {
            return;
        }
        boolean remindLater = prefs.getBoolean("remindmelater", false);
        int delayHours;
        if (remindLater) {
            delayHours = remindIntervalHours;
        } else {
            delayHours = firstShowDelayHours;
        }
        // The first call records the current time as the baseline, so with the default 24 hours
        // the prompt waits a day from then.
        long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // The 60L keeps the product in long. In int it would overflow for any delay of 597 hours
        // or more, since 597 × 3,600,000 exceeds 2,147,483,647.
        if (System.currentTimeMillis() >= date_firstLaunch + (delayHours * 60L * 60 * 1000)) {
            final Context context = activityRef.get();
            // The task shares this editor and applies its own changes when the user answers.
            TaskRunner.execute(new RatingDialogTask(context, editor));
        }

        // Applies the baseline even when no prompt is due yet, so the delay is counted from the
        // first call.
        applyEditor(editor);
    }

    public static void loadRateConfig(Context context) {
        PrefsStore prefs = PrefsStore.getInstance(context);

        isOrganicUser = prefs.getBoolean("org_user");

        String rateCfg = prefs.getString("rate_config", null);
        // A missing or empty config leaves the static fields as they were.
        if (rateCfg != null && rateCfg.length() > 0) {
            try {
                // A malformed string throws here before any field changes, so every previous value
                // stays.
                JSONObject json = new JSONObject(rateCfg);
                int tempMinStars = json.optInt("gp_stars");
                int tempNewRatingDialog = json.optInt("new_rating_dialog");

                ratingSwitch = json.optInt("switch");
                remindIntervalHours = json.optInt("interval");
                if (0 != tempMinStars) {
                    minStars = tempMinStars;
                }
                if (1 == tempNewRatingDialog) {
                    newRatingDialog = tempNewRatingDialog;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // Closes the dialog and schedules the next prompt after the remind interval.
    static void postponeRating(Context context, SharedPreferences.Editor editor, RatingDialog dialog, int showCount) {
        // With a null editor nothing is stored, but the dialog is still dismissed and the outcome
        // reported.
        if (editor != null) {
            editor.putBoolean("dontshowagain", false);
            editor.putBoolean("remindmelater", true);
            // Resetting the baseline to now, together with remindmelater, makes the next prompt
            // due remindIntervalHours from this moment.
            editor.putLong("date_firstlaunch", System.currentTimeMillis());
            editor.putInt("show_count", showCount);
            applyEditor(editor);
        }
        dialog.dismiss();
        RatingReporter.reportRating(context, showCount, lastAction, lastRating);
        // Cleared after reporting so the next dialog does not inherit this rating.
        lastRating = 0;
    }

    static void openPlayStore(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
        // NEW_TASK lets startActivity work from a context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage("com.android.vending");
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            openStoreInBrowser(context);
        }
    }

    static void openStoreInBrowser(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PackageManager pm = context.getPackageManager();
        ResolveInfo defaultResolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (defaultResolveInfo == null) {
            Toast.makeText(context, "No browser or Google Play installed", Toast.LENGTH_SHORT).show();
            return;
        }

        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        String pkgName = null;
        List<String> priorBrowsers = BrowserPackages.getPriorityBrowsers(context);
        // Priority order wins: the first browser from BrowserPackages that also appears in the
        // resolved list is chosen, not the first match in resolved order.
        for (String pkg : priorBrowsers) {
            for (ResolveInfo resolveInfo : resolveInfos) {
                if (pkg.equals(resolveInfo.activityInfo.packageName)) {
                    pkgName = pkg;
                    break;
                }
            }
            if (pkgName != null) {
                break;
            }
        }
        // When no preferred browser is installed, the first resolved handler is used.
        if (pkgName == null) {
            pkgName = resolveInfos.get(0).activityInfo.packageName;
        }

        intent.setPackage(pkgName);
        intent.putExtra("android.support.customtabs.extra.SESSION", context.getPackageName());
        intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);
        context.startActivity(intent);
    }

    /**
     * Shows the rating dialog using the editor from showRatingDialogUntilPermit. Every outcome
     * stores show_count as the stored value plus one.
     */
    private static final class RatingDialogTask implements Runnable {
        final SharedPreferences.Editor editor;
        final Context context;
        RatingDialogTask(Context context, SharedPreferences.Editor editor) {
            this.context = context;
            this.editor = editor;
        }
        @Override
        public final void run() {
            final SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
            int showCount = prefs.getInt("show_count", 0);
            // Example: a stored count of 2 gives 3, which every outcome saves and reports, so the
            // tenth handled prompt reaches the cap of 10.
            final int showCount2server = showCount + 1;

            // Only the value 1 picks the interactive dialog. Its listener matches the plain one
            // below, except that onRate also calls InteractiveRatingDialog.reset().
            if (1 == Grade.newRatingDialog) {
                final InteractiveRatingDialog dialog = new InteractiveRatingDialog(context);
                dialog.listener = new InteractiveRatingDialog.Listener() {
                    @Override
                    public void onRemindLater() {
                        Grade.lastAction = 0;
                        Grade.postponeRating(context, editor, dialog, showCount2server);
                    }

                    @Override
                    public void onRate(float rating) {
                        Grade.lastRating = rating;
                        InteractiveRatingDialog.reset();
                        // Exactly 5.0 stars opens the store at once. Any lower rating is only
                        // remembered until onSubmit decides.
                        if (rating == 5.0f) {
                            Grade.openPlayStore(context);

                            if (editor != null) {
                                editor.putBoolean("dontshowagain", true);
                                editor.putInt("show_count", showCount2server);
                                Grade.applyEditor(editor);
                            }
                            dialog.dismiss();
                            RatingReporter.reportRating(context, showCount2server, Grade.lastAction, Grade.lastRating);
                        }
                    }

                    @Override
                    public void onSubmit() {
                        Grade.lastAction = 1;
                        // With minStars at 3, a rating of 2.5 postpones, while 3.0 opens the store
                        // and sets dontshowagain.
                        if (Grade.lastRating < Grade.minStars) {
                            Grade.postponeRating(context, editor, dialog, showCount2server);
                        } else {
                            Grade.openPlayStore(context);

                            if (editor != null) {
                                editor.putBoolean("dontshowagain", true);
                                editor.putInt("show_count", showCount2server);
                                Grade.applyEditor(editor);
                            }
                            dialog.dismiss();
                            RatingReporter.reportRating(context, showCount2server, Grade.lastAction, Grade.lastRating);
                        }
                    }


                };

                // In both dialog branches, cancelling postpones the prompt just as remind-later
                // does.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Grade.lastAction = 0;
                        Grade.postponeRating(context, editor, dialog, showCount2server);
                    }
                });
                dialog.show();
            } else {
                final RatingDialog dialog = new RatingDialog(context);
                dialog.listener = new RatingDialog.RatingDialogListener() {
                    @Override
                    public void onRemindLater() {
                        Grade.lastAction = 0;
                        Grade.postponeRating(context, editor, dialog, showCount2server);
                    }

                    @Override
                    public void onRate(float rating) {
                        Grade.lastRating = rating;
                        if (rating == 5.0f) {
                            Grade.openPlayStore(context);

                            if (editor != null) {
                                editor.putBoolean("dontshowagain", true);
                                editor.putInt("show_count", showCount2server);
                                Grade.applyEditor(editor);
                            }
                            dialog.dismiss();
                            RatingReporter.reportRating(context, showCount2server, Grade.lastAction, Grade.lastRating);
                        }
                    }

                    @Override
                    public void onSubmit() {
                        Grade.lastAction = 1;
                        if (Grade.lastRating < Grade.minStars) {
                            Grade.postponeRating(context, editor, dialog, showCount2server);
                        } else {
                            Grade.openPlayStore(context);

                            if (editor != null) {
                                editor.putBoolean("dontshowagain", true);
                                editor.putInt("show_count", showCount2server);
                                Grade.applyEditor(editor);
                            }
                            dialog.dismiss();
                            RatingReporter.reportRating(context, showCount2server, Grade.lastAction, Grade.lastRating);
                        }
                    }


                };
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Grade.lastAction = 0;
                        Grade.postponeRating(context, editor, dialog, showCount2server);
                    }
                });
                dialog.show();
            }
        }
    }
}

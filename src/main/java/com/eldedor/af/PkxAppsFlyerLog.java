/*
 * Counts app launches per day and consecutive days of use in PrefsStore, and reports milestone
 * events to both AppsFlyer and RatingReporter. The other methods each send one fixed event name to
 * both and keep no state. In startApp both blocks depend on "last_open_time": the first block only
 * reads it, and the streak block rewrites it on the first launch of each new day. That rewrite is
 * what lets the first block tell later launches of the same day apart.
 */
package com.eldedor.af;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.galvotor.proguard.DateUtil;
import com.galvotor.proguard.PrefsStore;
import com.galvotor.proguard.RatingReporter;

import java.util.Calendar;
import java.util.Date;

public class PkxAppsFlyerLog {

    public static void startApp(Context context) {
        PrefsStore store = PrefsStore.getInstance(context);
        int openAppCount = store.getInt("open_app_count", 0);
        long lastOpenTime = store.getLong("last_open_time");
        // A launch on a day other than the stored one restarts the daily count at 1. The second
        // launch that day makes it 2 and sends af_oneday_start_count_2.
        if (DateUtil.isToday(lastOpenTime)) {
            openAppCount++;
            store.putInt("open_app_count", openAppCount);
            // Launches after the sixth keep counting but send nothing more.
            if (openAppCount == 2 || openAppCount == 4 || openAppCount == 6) {
                AppsFlyerLib.getInstance().trackEvent(context, "af_oneday_start_count_" + openAppCount, null);
                RatingReporter.reportEvent(context, "af_oneday_start_count_" + openAppCount);
            }
        } else {
            store.putInt("open_app_count", 1);
        }

        PrefsStore preferences = PrefsStore.getInstance(context);
        long last_open_time = preferences.getLong("last_open_time");
        //上一次启动的日期时间
        Date lastDate = new Date(last_open_time);
        //得到上一次启动的日期时间对应的字符串
        String lastDateStr = DateUtil.format(lastDate, "yyyy-MM-dd HH:mm:ss");
        Long yearl = Long.parseLong(lastDateStr.substring(0, 4));
        int monthl = Integer.parseInt(lastDateStr.substring(5, 7));
        int dayl = Integer.parseInt(lastDateStr.substring(8, 10));
        String hourl = lastDateStr.substring(11, 13);
        String minutel = lastDateStr.substring(14, 16);

        //把上一次启动的日期时间转化成毫秒数
        long lastl = lastDate.getTime();

        //当前的日期时间对应的字符串
        long currentTime = System.currentTimeMillis();
        String currentDateStr = DateUtil.format(new Date(currentTime), "yyyy-MM-dd HH:mm:ss");
        int dayc = Integer.parseInt(currentDateStr.substring(8, 10));
        //把当前的日期时间转换成毫秒数
        long nowl = currentTime;
        long diffl = nowl - lastl;
        {
            /** 开始统计连续打开的天数 */
            //天数
            long day = diffl / (24 * 60 * 60 * 1000);
            //小时
            long hour = (diffl / (60 * 60 * 1000) - day * 24);
            // The streak continues only when the last first launch was on the day before today
            // and at least one whole hour has passed.
            Calendar nextDay = Calendar.getInstance();
            nextDay.setTime(lastDate);
            nextDay.add(Calendar.DATE, 1);
            // Worked case: if the last first launch was yesterday at 23:30 and it is now 00:10,
            // diffl is 40 minutes, so day and hour are both 0 and the launch counts as a break in
            // the streak.
            if (!DateUtil.isToday(nextDay.getTimeInMillis()) || day == 0 && hour <= 0) { // 表明不是连续的游戏
                if (!DateUtil.isToday(last_open_time)) {// 表明本次是当前第一次运行并且不是连续的游戏
                    // Storing the current time here makes last_open_time fall on today, so the
                    // first block counts later launches instead of resetting them.
                    preferences.putLong("last_open_time", System.currentTimeMillis());
                    preferences.putInt("sequent_open_app_day", 1);// 将连续游戏天数置为1
                }
            } else {// 表明是连续游戏
                int sequentCount = preferences.getInt("sequent_open_app_day", 0);
                sequentCount += 1;
                preferences.putInt("sequent_open_app_day", sequentCount);
                // The consecutive branch runs at most once per day, because after this write
                // nextDay points to tomorrow.
                preferences.putLong("last_open_time", System.currentTimeMillis());

                // Days without a listed value, such as 8 to 14, still raise the stored count but
                // report nothing.
                if (sequentCount == 2 || sequentCount == 3 || sequentCount == 4
                        || sequentCount == 5 || sequentCount == 6 || sequentCount == 7
                        || sequentCount == 15 || sequentCount == 30 || sequentCount == 60) {
                    AppsFlyerLib.getInstance().trackEvent(context, "af_sequent_open_days_" + sequentCount, null);
                    RatingReporter.reportEvent(context, "af_sequent_open_days_" + sequentCount);
                }
            }
            /** 结束统计连续打开的天数 */
        }
    }

    public static void clickInterstitial(Context context) {
        AppsFlyerLib.getInstance().trackEvent(context, "af_click_interstitial_ad", null);
        RatingReporter.reportEvent(context, "af_click_interstitial_ad");
    }

    public static void clickRewardVideo(Context context) {
        AppsFlyerLib.getInstance().trackEvent(context, "af_click_rewardvideo", null);
        RatingReporter.reportEvent(context, "af_click_rewardvideo");
    }

    public static void rebornByWatchVideo(Context context) {
        AppsFlyerLib.getInstance().trackEvent(context, "af_reborn_video", null);
        RatingReporter.reportEvent(context, "af_reborn_video");
    }

    public static void rebornByVirtualCurrency(Context context) {
        AppsFlyerLib.getInstance().trackEvent(context, "af_reborn_currency", null);
        RatingReporter.reportEvent(context, "af_reborn_currency");
    }

    /**
     * Other levels are ignored. A listed level sends its event again on every call, since nothing
     * records that it was already sent.
     */
    public static void levelAchieved(Context context, int level) {
        if (level == 3 || level == 5 || level == 7 || level == 10) {
            AppsFlyerLib.getInstance().trackEvent(context, "af_level_" + level, null);
            RatingReporter.reportEvent(context, "af_level_" + level);
        }
    }
}

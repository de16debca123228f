/*
 * Turns ad lifecycle events into flat JSON records and hands them to ToolStatsCore. These events
 * are shows, the tct click stages, closes, and interstitial start, end and callback. The channel
 * is named after the ad source or is "behavior". The PrefsStore gate is level 1 for shows, clicks
 * and is_show end and callback, level 2 for clz and custom keys, and level 3 for ne;
 * reportIsShowStart and sendClz skip it. For native records, shows and tctc clicks also write a
 * row in PkxCacheProvider's BRECORD table, keyed by logid and adid. tctb and tctp clicks, and
 * Facebook tctc clicks whose FilbertData installFlag is 1, add the record to PoolManager, and the
 * two tracking-URL loaders open each URL in its own WebView on TaskRunner.
 */
package com.galvotor.proguard;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvotor.entity.Data;
import com.galvotor.entity.FilbertData;
import com.galvotor.stats.PkxCacheProvider;
import com.galvotor.stats.ToolStatsCore;
import com.galvotor.stump.PkxAudience;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * 事件上报
 */
public class AdEventTracker {
    /**
     * Each report builds one flat JSON object, usually with "key", "sid" and "ts", and passes it
     * to ToolStatsCore.reportEvent with a channel flag and a trailing 0 or 1. Most methods first
     * read the PrefsStore level and return without sending anything when it is below their
     * threshold.
     */
    public static final String TAG = "du";
    private static long lastTime = 0;

    /**
     * Sends clz on the behavior channel with trailing 1 and needs level 2; sendClz sends the same
     * payload on a source channel with trailing 0 and no level check.
     */
    public static void reportClz(Context context, int slotId) {
        int level = PrefsStore.getInstance(context).getLevel();
        if (level < 2) {
            return;
        }

        ToolStatsCore statsCore = ToolStatsCore.getInstance(context);
        try {
            JSONStringer jsonStringer = new JSONStringer().object()
                    .key("key").value("clz")
                    .key("sid").value(slotId)
                    .key("ts").value(System.currentTimeMillis());
            jsonStringer.endObject();
            String info = jsonStringer.toString();
            statsCore.reportEvent("behavior", info, 1);
        } catch (JSONException e) {
        }
    }

    /**
     * Maps a preclick type to its report label: 0 none, 1 tctp, 2 tctb, 3 err. Any other value
     * yields the empty string, which sendAdEvent still writes as preclick; for example type 5
     * gives "".
     */
    private static String describeClick(int type) {
        String s = "";
        if (type == 0) {
            s = "none";
        } else if (1 == type) {
            s = "tctp";
        } else if (2 == type) {
            s = "tctb";
        } else if (3 == type) {
            s = "err";
        }
        return s;
    }

    /**
     * Show on the admob channel through sendShow, so the level-1 gate applies.
     */
    public static void reportAdmob(Context context, int slotId) {
        sendShow(context, "admob", slotId);
    }

    /**
     * Sends key showe with the count in co on the fbis channel; reportIsisCount does the same on
     * isis.
     */
    public static void reportFbisCount(Context context, int slotId, int showCount) {
        reportShowEvent(context, "fbis", slotId, showCount);
    }

    /**
     * The caller's flag becomes the ToolStatsCore channel name for the show report.
     */
    public static void reportShow(Context context, int slotId, String flag) {
        sendShow(context, flag, slotId);
    }

    /**
     * Needs only level 1, unlike reportClz. is_suc goes out as the string "true" or "false", not
     * as a JSON boolean.
     */
    public static void reportIsShowEnd(Context context, int slotId, boolean isSuc, String info) {
        int level = PrefsStore.getInstance(context).getLevel();
        if (level < 1) {
            return;
        }
        ToolStatsCore statsCore = ToolStatsCore.getInstance(context);
        try {
            JSONStringer jsonStringer = new JSONStringer().object()
                    .key("key").value("is_show")
                    .key("sid").value(slotId)
                    .key("state").value("end")
                    .key("is_suc").value(String.valueOf(isSuc))
                    .key("info").value(info)
                    .key("ts").value(System.currentTimeMillis());
            jsonStringer.endObject();
            String report = jsonStringer.toString();
            // Trailing 0, as in the other is_show reports; catching Exception drops non-JSON
            // failures as well.
            statsCore.reportEvent("behavior", report, 0);
        } catch (Exception e) {
        }
    }

    /**
     * Runs on TaskRunner and creates a new WebView for each entry in data.trackingUrls.
     * data.trackingUrls must be non-null, or the task throws when it reaches the loop.
     */
    public static void loadTrackingUrls(final Context context, final Data data) {
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                String[] urls = data.trackingUrls;
                for (int i = 0; i < urls.length; i++) {
                    // One WebView per URL, so two URLs load in two independent views that share
                    // the same data.
                    WebView view = new WebView(context);
                    final String url = urls[i];

                    // Inside the override, url is the redirect target passed in, shadowing the
                    // loop's url. Returning true stops the WebView from loading it itself and
                    // sends it through WebLoader.load with the same data instead.
                    view.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            WebLoader.load(view, url, data);
                            return true;
                        }
                    });
                    // Starts the first load; later redirects arrive through the client set above.
                    WebLoader.load(view, url, data);
                }
            }
        });
    }

    /**
     * Reports tctc through sendAdEvent, then for native records stamps click_ts on the stored show
     * row. record.channel is read again below, so a null channel throws even when the level gate
     * skipped the report.
     */
    public static void onTctcClick(Context context, AdClickInfo record) {
        sendAdEvent(context, "tctc", record);
        if (record.channel.equals("native")) {
            CacheHelper cache = CacheHelper.getInstance(context);
            ContentValues values = new ContentValues(1);
            values.put("click_ts", System.currentTimeMillis());
            // Matches the row reportShowRecord writes: logid from record.title and adid from
            // record.timestamp, passed as text; e.g. title "L1" and timestamp 42 select logid='L1'
            // AND adid='42'.
            String whereClause = "logid=? AND adid = ?";
            String[] whereArgs = new String[]{
                    record.title, String.valueOf(record.timestamp)
            };
            // Provider failures are swallowed, so a missing row or provider only loses click_ts,
            // not the report already sent.
            try {
                Uri uri = PkxCacheProvider.buildUri(cache.context, PkxCacheProvider.BRECORD);
                cache.context.getContentResolver().update(uri, values, whereClause, whereArgs);
            } catch (Exception e) {
            }
        }
    }

    /**
     * A null context returns early here and in reportNe. The other methods pass the context
     * straight to PrefsStore. Requires level 2.
     */
    public static void reportKey(Context context, String key, int sid) {
        if (context == null) return;

        int level = PrefsStore.getInstance(context).getLevel();
        if (level < 2) {
            return;
        }

        ToolStatsCore statsCore = ToolStatsCore.getInstance(context);
        try {
            // The caller's key becomes the key field, so any event name can go out on the behavior
            // channel.
            JSONStringer jsonStringer = new JSONStringer().object()
                    .key("key").value(key)
                    .key("sid").value(sid)
                    .key("ts").value(System.currentTimeMillis());
            jsonStringer.endObject();
            String info = jsonStringer.toString();
            statsCore.reportEvent("behavior", info, 1);
        } catch (JSONException e) {
        }
    }

    /**
     * Shared by reportFbisCount and reportIsisCount; flag is the channel, and showCount goes out
     * as co before sid.
     */
    private static void reportShowEvent(Context context, String flag, int slotId, int showCount) {
        int level = PrefsStore.getInstance(context).getLevel();
        if (level < 1) {
            return;
        }
        ToolStatsCore statsCore = ToolStatsCore.getInstance(context);
        try {
            JSONStringer jsonStringer = new JSONStringer().object()
                    .key("key").value("showe")
                    .key("co").value(showCount)
                    .key("sid").value(slotId)
                    .key("ts").value(System.currentTimeMillis());
            jsonStringer.endObject();
            String info = jsonStringer.toString();
            statsCore.reportEvent(flag, info, 1);
        } catch (Exception e) {
        }
    }

    /**
     * 上报日志
     */
    private static void sendAdEvent(Context context, String key, AdClickInfo record) {
        // Shared by the tct, tcta, tctb, tctc, tctp and err reports. Sends on record.channel with
        // trailing 0, so record.channel must be non-null. A JSONException drops the event. Any
        // other exception reaches the caller.
        int level = PrefsStore.getInstance(context).getLevel();
        if (level < 1) {
            return;
        }
        final ToolStatsCore statsCore = ToolStatsCore.getInstance(context);
        try {
            JSONStringer info = new JSONStringer().object()
                    .key("key").value(key)
                    .key("ts").value(System.currentTimeMillis());
            // logid is left out for a null or empty title.
            if (!TextUtils.isEmpty(record.title)) {
                info.key("logid").value(record.title);
            }
            Data data = record.data;
            // A position of -1 counts as absent, so pos appears only for a set position on
            // non-null data.
            if (data != null && data.position != -1) {
                info.key("pos").value(data.position);
            }
            // id is always written with record.timestamp, the same value used as adid in the
            // BRECORD table.
            info.key("id").value(record.timestamp);
            // preclick needs both a positive interval and a non-null source; e.g. interval 3 with
            // source.type 1 adds preclick "tctp" plus adpkg.
            if (record.interval > 0 && record.source != null) {
                info.key("preclick").value(describeClick(record.source.type));
                info.key("adpkg").value(record.packageName);
            }
            // These four channels always carry adpkg, whether or not the preclick branch above
            // ran.
            if (record.channel.equals("online") || record.channel.equals("cmbrand")
                    || record.channel.equals("facebook") || record.channel.equals("facebook1")) {
                info.key("adpkg").value(record.packageName);
            }

            String referrer = PkxAudience.getReferrer();
            if ("thi".equals(key) && referrer != null) {
                info.key("referrer").value(referrer);
            }

            info.key("sid").value(record.slotId);
            // directgp, taken from record.suspended, goes only with the tctp key.
            if (key.equals("tctp")) {
                info.key("directgp").value(record.suspended);
            }
            // fbid needs non-null data with a non-empty facebookId.
            if (data != null && !TextUtils.isEmpty(data.facebookId)) {
                info.key("fbid").value(data.facebookId);
            }
            info.endObject();
            String report = info.toString();
            statsCore.reportEvent(record.channel, report, 0);
        } catch (JSONException e) {
        }
    }

    /**
     * tctc on the admob channel; sendTctc applies the level-1 gate.
     */
    public static void reportAdmobTctc(Context context, int slotId) {
        sendTctc(context, "admob", slotId);
    }

    public static void reportIsisCount(Context context, int slotId, int showCount) {
        reportShowEvent(context, "isis", slotId, showCount);
    }

    /**
     * As with reportShow, flag names the channel, here for the tctc report.
     */
    public static void reportTctcFor(Context context, int slotId, String flag) {
        sendTctc(context, flag, slotId);
    }

    /**
     * Same as loadTrackingUrls but over data.otherTrackingUrls, which must also be non-null.
     */
    public static void loadOtherTrackingUrls(final Context context, final Data data) {
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                String[] urls = data.otherTrackingUrls;
                for (int i = 0; i < urls.length; i++) {
                    WebView view = new WebView(context);
                    view.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            WebLoader.load(view, url, data);
                            return true;
                        }
                    });
                    WebLoader.load(view, urls[i], data);
                }
            }
        });
    }

    /**
     * tcta click stage on record.channel; it has no side effect besides the report.
     */
    public static void reportTcta(Context context, AdClickInfo record) {
        sendAdEvent(context, "tcta", record);
    }

    /**
     * Neither a browser nor the Play Store opened the click. The key is the label describeClick
     * gives type 3.
     */
    public static void reportOpenFailed(Context context, AdClickInfo record) {
        sendAdEvent(context, "err", record);
    }

    /**
     * 上报日志
     */
    private static void sendShow(Context context, String flag, int slotId) {
        // Payload for the source show wrappers: key show, sid and ts with trailing 1; catches any
        // Exception, unlike reportShowTo.
        int level = PrefsStore.getInstance(context).getLevel();
        if (level < 1) {
            return;
        }

        ToolStatsCore core = ToolStatsCore.getInstance(context);
        try {
            JSONStringer jsonStringer = new JSONStringer().object()
                    .key("key").value("show")
                    .key("sid").value(slotId)
                    .key("ts").value(System.currentTimeMillis());
            jsonStringer.endObject();
            String info = jsonStringer.toString();
            core.reportEvent(flag, info, 1);
        } catch (Exception e) {
        }
    }

    public static void reportAdx(Context context, int slotId) {
        sendShow(context, "adx", slotId);
    }

    /**
     * Reports the is_show callback stage; is_suc is the fixed string "true", and the level-1 gate
     * applies.
     */
    public static void reportCallback(Context context, int slotId, String callbackInfo) {
        int level = PrefsStore.getInstance(context).getLevel();
        if (level < 1) {
            return;
        }

        ToolStatsCore statsCore = ToolStatsCore.getInstance(context);
        try {
            JSONStringer jsonStringer = new JSONStringer().object()
                    .key("key").value("is_show")
                    .key("sid").value(slotId)
                    .key("state").value("callback")
                    .key("is_suc").value("true")
                    .key("info").value(callbackInfo)
                    .key("ts").value(System.currentTimeMillis());
            jsonStringer.endObject();
            String info = jsonStringer.toString();
            statsCore.reportEvent("behavior", info, 0);
        } catch (Exception e) {
        }
    }

    /**
     * tct click stage on record.channel, built by sendAdEvent.
     */
    public static void reportTct(Context context, AdClickInfo record) {
        sendAdEvent(context, "tct", record);
    }

    /**
     * 上报日志
     */
    private static void sendTctc(Context context, String flag, int slotId) {
        // Payload for the source tctc wrappers: key tctc, sid and ts on the given channel with
        // trailing 0.
        int level = PrefsStore.getInstance(context).getLevel();
        if (level < 1) {
            return;
        }

        ToolStatsCore statsCore = ToolStatsCore.getInstance(context);
        try {
            JSONStringer jsonStringer = new JSONStringer().object()
                    .key("key").value("tctc")
                    .key("sid").value(slotId)
                    .key("ts").value(System.currentTimeMillis());
            jsonStringer.endObject();
            String info = jsonStringer.toString();
            statsCore.reportEvent(flag, info, 0);
        } catch (Exception e) {
        }
    }

    public static void reportAdxTctc(Context context, int slotId) {
        sendTctc(context, "adx", slotId);
    }

    /**
     * 上报show，需要加入id
     */
    public static void reportShowIds(Context context, int slotId, String flag) {
        // Same payload as sendShow plus a one-element ids array holding the fixed value -1996,
        // which reportAdmobbTctc sends as id.
        int level = PrefsStore.getInstance(context).getLevel();
        if (level < 1) {
            return;
        }
        ToolStatsCore statsCore = ToolStatsCore.getInstance(context);
        try {
            JSONStringer jsonStringer = new JSONStringer().object()
                    .key("key").value("show")
                    .key("sid").value(slotId)
                    .key("ts").value(System.currentTimeMillis());
            jsonStringer.key("ids").array().value(-1996L).endArray();
            jsonStringer.endObject();
            String info = jsonStringer.toString();
            statsCore.reportEvent(flag, info, 1);
        } catch (JSONException e) {
        }
    }

    /**
     * Adds the record to PoolManager before reporting, so the pool entry happens even when the
     * level gate drops the event.
     */
    public static void onTctbClick(Context context, AdClickInfo record) {
        PoolManager.getInstance(context).add(record);
        sendAdEvent(context, "tctb", record);
    }

    /**
     * 上报日志
     */
    private static void sendClz(Context context, String flag, int slotId) {
        // No level check: the clz report goes out at any PrefsStore level, with trailing 0 on the
        // given channel.
        ToolStatsCore statsCore = ToolStatsCore.getInstance(context);
        try {
            JSONStringer jsonStringer = new JSONStringer().object()
                    .key("key").value("clz")
                    .key("sid").value(slotId)
                    .key("ts").value(System.currentTimeMillis());
            jsonStringer.endObject();
            String info = jsonStringer.toString();
            statsCore.reportEvent(flag, info, 0);
        } catch (Exception e) {
        }
    }

    public static void reportFbisShow(Context context, int slotId) {
        sendShow(context, "fbis", slotId);
    }

    /**
     * Same payload and trailing 1 as sendShow, but only a JSONException is caught, so other
     * failures reach the caller.
     */
    public static void reportShowTo(Context context, int slotId, String flag) {
        int level = PrefsStore.getInstance(context).getLevel();
        if (level < 1) {
            return;
        }
        ToolStatsCore statsCore = ToolStatsCore.getInstance(context);
        try {
            JSONStringer jsonStringer = new JSONStringer().object()
                    .key("key").value("show")
                    .key("sid").value(slotId)
                    .key("ts").value(System.currentTimeMillis());
            jsonStringer.endObject();
            String info = jsonStringer.toString();
            statsCore.reportEvent(flag, info, 1);
        } catch (JSONException e) {
        }
    }

    /**
     * As onTctbClick: pool entry first, then the tctp report, which also carries directgp.
     */
    public static void onTctpClick(Context context, AdClickInfo record) {
        PoolManager.getInstance(context).add(record);
        sendAdEvent(context, "tctp", record);
    }

    public static void reportFbisTctc(Context context, int slotId) {
        sendTctc(context, "fbis", slotId);
    }

    /**
     * Has two parts. For native records it upserts the BRECORD row, before the level gate and
     * regardless of it. It then sends the level-1 show report on record.channel.
     */
    public static void reportShowRecord(Context context, AdClickInfo record) {
        if (record.channel.equals("native")) {
            CacheHelper cache = CacheHelper.getInstance(context);
            ContentValues values = new ContentValues(5);
            values.put("logid", record.title);
            // adid holds record.timestamp; onTctcClick later finds the row by logid and this
            // value.
            values.put("adid", record.timestamp);
            values.put("pkg", WebLoader.normalizePackage(record.packageName));
            values.put("show_ts", System.currentTimeMillis());
            String whereClause = "logid=? AND adid = ?";
            String[] whereArgs = new String[]{
                    record.title, String.valueOf(record.timestamp)
            };
            try {
                Uri uri = PkxCacheProvider.buildUri(cache.context, PkxCacheProvider.BRECORD);
                int updateCount = cache.context.getContentResolver().update(uri, values, whereClause, whereArgs);
                // Zero updated rows means no row exists yet for this logid and adid, so the same
                // values are inserted; a second show of the same ad updates show_ts instead of
                // adding a row.
                if (updateCount <= 0) {
                    uri = PkxCacheProvider.buildUri(cache.context, PkxCacheProvider.BRECORD);
                    cache.context.getContentResolver().insert(uri, values);
                }
            } catch (Exception e) {
            }
        }

        int level = PrefsStore.getInstance(context).getLevel();
        if (level < 1) {
            return;
        }
        ToolStatsCore statsCore = ToolStatsCore.getInstance(context);
        try {
            JSONStringer jsonStringer = new JSONStringer().object()
                    .key("key").value("show")
                    .key("sid").value(record.slotId)
                    .key("ts").value(System.currentTimeMillis());
            if (!TextUtils.isEmpty(record.title)) {
                jsonStringer.key("logid").value(record.title);
            }
            // ids carries the record's own timestamp, where reportShowIds sends the fixed -1996.
            jsonStringer.key("ids").array().value(record.timestamp).endArray();
            // Only online and cmbrand add adpkg here, fewer channels than the list in sendAdEvent.
            if (record.channel.equals("online") || record.channel.equals("cmbrand")) {
                jsonStringer.key("adpkg").value(record.packageName);
            }
            jsonStringer.endObject();
            String info = jsonStringer.toString();
            statsCore.reportEvent(record.channel, info, 1);
        } catch (JSONException e) {
        }
    }

    public static void reportFbisClz(Context context, int slotId) {
        sendClz(context, "fbis", slotId);
    }

    /**
     * Facebook tctc with its own payload on the fixed facebook channel, trailing 0.
     */
    public static void reportFacebookTctc(Context context, AdClickInfo record) {
        int level = PrefsStore.getInstance(context).getLevel();
        if (level < 1) {
            return;
        }
        // The pool entry and adpkg share one condition, FilbertData with installFlag 1; other data
        // types skip both.
        if (record.data instanceof FilbertData && ((FilbertData) record.data).installFlag == 1) {
            PoolManager.getInstance(context).add(record);
        }
        ToolStatsCore statsCore = ToolStatsCore.getInstance(context);
        try {
            JSONStringer jsonStringer = new JSONStringer().object()
                    .key("key").value("tctc")
                    .key("sid").value(record.slotId)
                    .key("ts").value(System.currentTimeMillis());
            if (record.data instanceof FilbertData && ((FilbertData) record.data).installFlag == 1) {
                jsonStringer.key("adpkg").value(record.packageName);
            }
            Data data = record.data;
            // record.data must be non-null: null data throws here, the catch swallows it, and the
            // event is dropped.
            if (!TextUtils.isEmpty(data.facebookId)) {
                jsonStringer.key("fbid").value(data.facebookId);
            }
            jsonStringer.endObject();
            String info = jsonStringer.toString();
            statsCore.reportEvent("facebook", info, 0);
        } catch (Exception e) {
        }
    }

    public static void reportAdmobisShow(Context context, int slotId) {
        sendShow(context, "admobis", slotId);
    }

    /**
     * Facebook show with trailing 1. Unlike reportFacebookTctc, adpkg comes from the FilbertData
     * packageName rather than record.packageName, and no pool entry is made.
     */
    public static void reportFacebookShow(Context context, AdClickInfo record) {
        int level = PrefsStore.getInstance(context).getLevel();
        if (level < 1) {
            return;
        }
        ToolStatsCore statsCore = ToolStatsCore.getInstance(context);
        try {
            JSONStringer jsonStringer = new JSONStringer().object()
                    .key("key").value("show")
                    .key("sid").value(record.slotId)
                    .key("ts").value(System.currentTimeMillis());
            if (record.data instanceof FilbertData) {
                FilbertData fbData = (FilbertData) record.data;
                if (fbData.installFlag == 1) {
                    jsonStringer.key("adpkg").value(fbData.packageName);
                }
            }
            Data data = record.data;
            // As in reportFacebookTctc, null data throws here and the catch drops the event.
            if (!TextUtils.isEmpty(data.facebookId)) {
                jsonStringer.key("fbid").value(data.facebookId);
            }
            jsonStringer.endObject();
            String info = jsonStringer.toString();
            statsCore.reportEvent("facebook", info, 1);
        } catch (Exception e) {
        }
    }

    public static void reportAlisShow(Context context, int slotId) {
        sendShow(context, "alis", slotId);
    }

    public static void reportAdmobisTctc(Context context, int slotId) {
        sendTctc(context, "admobis", slotId);
    }

    public static void reportAlisTctc(Context context, int slotId) {
        sendTctc(context, "alis", slotId);
    }

    /**
     * The source clz wrappers go through sendClz, so they report at any level.
     */
    public static void reportAdmobisClz(Context context, int slotId) {
        sendClz(context, "admobis", slotId);
    }

    public static void reportAlisClz(Context context, int slotId) {
        sendClz(context, "alis", slotId);
    }

    public static void reportAdxisShow(Context context, int slotId) {
        sendShow(context, "adxis", slotId);
    }

    public static void reportAdxisTctc(Context context, int slotId) {
        sendTctc(context, "adxis", slotId);
    }

    public static void reportAdxisClz(Context context, int slotId) {
        sendClz(context, "adxis", slotId);
    }

    public static void reportUnisShow(Context context, int slotId) {
        sendShow(context, "unis", slotId);
    }

    public static void reportUnisTctc(Context context, int slotId) {
        sendTctc(context, "unis", slotId);
    }

    public static void reportUnisClz(Context context, int slotId) {
        sendClz(context, "unis", slotId);
    }

    /**
     * isis show through sendShow; reportIsisCount sends the showe count on the same channel.
     */
    public static void reportIsisShow(Context context, int slotId) {
        sendShow(context, "isis", slotId);
    }

    public static void reportIsisTctc(Context context, int slotId) {
        sendTctc(context, "isis", slotId);
    }

    public static void reportIsisClz(Context context, int slotId) {
        sendClz(context, "isis", slotId);
    }

    /**
     * No level check: the start stage is reported at any level, while end and callback need level
     * 1.
     */
    public static void reportIsShowStart(Context context, int slotId) {
        ToolStatsCore statsCore = ToolStatsCore.getInstance(context);
        try {
            JSONStringer jsonStringer = new JSONStringer().object()
                    .key("key").value("is_show")
                    .key("sid").value(slotId)
                    .key("state").value("start")
                    .key("ts").value(System.currentTimeMillis());
            jsonStringer.endObject();
            String info = jsonStringer.toString();
            statsCore.reportEvent("behavior", info, 0);
        } catch (Exception e) {
        }
    }

    /**
     * b类型单独处理
     */
    public static void reportAdmobbTctc(Context context, int slotId) {
        int level = PrefsStore.getInstance(context).getLevel();
        if (level < 1) {
            return;
        }

        ToolStatsCore statsCore = ToolStatsCore.getInstance(context);
        try {
            JSONStringer jsonStringer = new JSONStringer().object()
                    .key("key").value("tctc")
                    .key("sid").value(slotId)
                    .key("ts").value(System.currentTimeMillis());
            // The only difference from sendTctc with flag admobb is this fixed id, the same -1996
            // that reportShowIds sends.
            jsonStringer.key("id").value(-1996L);
            jsonStringer.endObject();
            String info = jsonStringer.toString();
            statsCore.reportEvent("admobb", info, 0);
        } catch (Exception e) {
        }
    }

    /**
     * Same payload and gate as sendTctc, on the fixed isb channel.
     */
    public static void reportIsbTctc(Context context, int slotId) {
        int level = PrefsStore.getInstance(context).getLevel();
        if (level < 1) {
            return;
        }

        ToolStatsCore statsCore = ToolStatsCore.getInstance(context);
        try {
            JSONStringer jsonStringer = new JSONStringer().object()
                    .key("key").value("tctc")
                    .key("sid").value(slotId)
                    .key("ts").value(System.currentTimeMillis());
            jsonStringer.endObject();
            String info = jsonStringer.toString();
            statsCore.reportEvent("isb", info, 0);
        } catch (Exception e) {
        }
    }

    public static void reportNe(Context context, int sid) {
        if (context==null) return;

        int level = PrefsStore.getInstance(context).getLevel();
        // ne needs level 3, the highest gate in this class.
        if (level < 3) {
            return;
        }

        ToolStatsCore statsCore = ToolStatsCore.getInstance(context);
        try {
            JSONStringer jsonStringer = new JSONStringer().object()
                    .key("key").value("ne")
                    .key("sid").value(sid)
                    .key("ts").value(System.currentTimeMillis());
            jsonStringer.endObject();
            String info = jsonStringer.toString();
            statsCore.reportEvent("behavior", info, 1);
        } catch (JSONException e) {
        }
    }
}

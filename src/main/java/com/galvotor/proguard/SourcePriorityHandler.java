/*
 * Periodically fetches per-slot source priority and remote settings from a server and stores them
 * in preferences. A message with what 5 reaches handleMessage, which builds a PriorityFetchTask
 * and hands it to TaskRunner. The task sends the slot ids and common parameters, and each outcome
 * ends either in processResponse or in a branch that calls scheduleNext. scheduleNext posts the
 * next what-5 message back to this handler through DelayCallback, so the requests form a
 * self-sustaining loop. processResponse writes slot weights, priority orders, the log level, the
 * browser list and nested full-screen, rating and download settings, and pushes some of them into
 * live managers.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.galvotor.PullRequestController;
import com.galvotor.stump.SharedPreferencesCompat;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SourcePriorityHandler extends Handler {

    private static final String TAG = "dp";

    /**
     * Base endpoint; the encoded query string is appended directly, so it has to end with '?'.
     * resetSrcPrioUrl restores this value.
     */
    private static String srcPrioUrl = "https://config.example/nova/slot/getSrcPrio?";

    /**
     * Lets the task, which holds no handler reference, queue the next what-5 message on this
     * handler after the given delay.
     */
    private DelayCallback delayCallback = delayMillis -> sendEmptyMessageDelayed(5, delayMillis);

    public Context context;

    public SourcePriorityHandler(Context context) {
        this.context = context;
    }

    public static void resetSrcPrioUrl() {
        srcPrioUrl = "https://config.example/nova/slot/getSrcPrio?";
    }

    @Override
    public void handleMessage(Message msg) {
        if (5 == msg.what) {
            // Drops other pending what-5 messages so that several queued schedules trigger a
            // single request.
            removeMessages(5);
            // request
            PriorityFetchTask task = new PriorityFetchTask(context,delayCallback);
            // The task is only started when this message is handled on the main looper; on any
            // other looper the request is skipped.
            if(Looper.getMainLooper() == Looper.myLooper()){
                TaskRunner.execute(task);
            }
        }
        super.handleMessage(msg);
    }

    static final class PriorityFetchTask implements Runnable{

        private Context context;

        private DelayCallback delayCallback;

        public PriorityFetchTask(Context context, DelayCallback delayCallback) {
            this.context = context;
            this.delayCallback = delayCallback;
        }

        /**
         * Values below 30, including the 0 passed by every failure path, reuse the stored
         * interval; 30 or more are taken as minutes, converted (60 gives 3,600,000 ms) and stored
         * as the new interval.
         */
        private void scheduleNext(int schedule) {
            long delayMills;
            if (schedule < 30){
                 delayMills = PrefsStore.getInstance(this.context).getPriorityInterval();
            }else{
                 // minute to mills
                 delayMills = schedule * 60 * 1000;
                PrefsStore.getInstance(this.context).setPriorityInterval(schedule);
            }

            delayCallback.scheduleDelayed(delayMills);
        }

        @Override
        public void run() {
            // Start time for the elapsed-time figure sent with every report below.
            final long submitTime = SystemClock.elapsedRealtime();
            try {
                // 组装参数
                String imei = PidConfig.getInstance(context).getDeviceId();
                // Common parameters come first; sid, res and pk are appended, and ParamEncoder
                // turns the whole list into the query string.
                List<RequestParam> pms = CommonParams.build(context, imei);

                Set<Integer> sids = PidConfig.getInstance(context).requestSids;
                // Joins slot ids with commas and strips the trailing one: {3, 7} gives "3,7"; an
                // empty set leaves an empty string.
                StringBuilder slotId = new StringBuilder();
                Iterator<Integer> iterator = sids.iterator();
                while (iterator.hasNext()) {
                    slotId.append(iterator.next()).append(",");
                }
                String sid = slotId.toString();
                if (sid.length() > 0) {
                    sid = sid.substring(0, sid.length() - 1);
                }
                pms.add(new RequestParam("sid", sid));
                pms.add(new RequestParam("res", "1080*460,244*244,170*170,108*108"));
                pms.add(new RequestParam("pk", PrefsStore.getInstance(context).getPk()));
                String param = ParamEncoder.encode(pms);

                //进行请求
                HttpFetcher.fetch(new URL(srcPrioUrl + param), new HttpFetcher.Callback() {
                    @Override
                    public void onFailure(int errorCode) {
                        PrefsStore prefs = PrefsStore.getInstance(context);
                        // markPriorityChecked runs even though the request failed; the error code
                        // is then reported with the elapsed time.
                        prefs.markPriorityChecked();

                        final long submitDelay = SystemClock.elapsedRealtime() - submitTime;
                        RatingReporter.reportPriorityRequest(context, errorCode, submitDelay);
                        scheduleNext(0);
                    }

                    @Override
                    public void onResponse(int statusCode, Object content) {
                        // The content is cast to HttpFetcher.Response, which carries the parsed
                        // body and the last-modified value.
                        HttpFetcher.Response response = (HttpFetcher.Response) content;
                        PrefsStore prefs = PrefsStore.getInstance(context);
                        // Stored before the status is checked, so any answer, including an error,
                        // replaces the saved last-modified value.
                        SharedPreferencesCompat.apply(prefs.getPrefs().edit().putLong("ls_priotity_server", response.lastModified));

                        final JSONObject responseBody = response.body;
                        try {
                            // On 200 with a body, processResponse schedules the next fetch itself
                            // from prioTime. Every other answer reschedules here.
                            if (HttpURLConnection.HTTP_OK == statusCode) {
                                if (null != responseBody) {
                                    processResponse(PriorityFetchTask.this, responseBody);
                                } else {
                                    scheduleNext(0);
                                }
                            } else if (HttpURLConnection.HTTP_NOT_MODIFIED == statusCode) {
                                // The return skips the report below, so 304 answers are never
                                // reported.
                                scheduleNext(0);
                                return;
                            } else {
                                scheduleNext(0);
                            }

                            final long submitDelay = SystemClock.elapsedRealtime() - submitTime;
                            RatingReporter.reportPriorityRequest(context, statusCode, submitDelay);
                        } catch (JSONException e) {
                            // A malformed body reports code -101; JSONExceptions thrown by
                            // processResponse also land here.
                            scheduleNext(0);
                            final long submitDelay = SystemClock.elapsedRealtime() - submitTime;
                            RatingReporter.reportPriorityRequest(context, -101, submitDelay);
                        }
                    }
                }, PrefsStore.getInstance(context).getPrefs().getLong("ls_priotity_server", 0));
            } catch (MalformedURLException e) {
                // A bad URL reports -102 and still schedules the next attempt so the loop
                // continues.
                final long submitDelay = SystemClock.elapsedRealtime() - submitTime;
                RatingReporter.reportPriorityRequest(context, -102, submitDelay);
                scheduleNext(0);
            }
        }

        /**
         * Reads "datas" first as a string, passed through BrowserPackages.decode and parsed; if
         * any step throws, it falls back to reading "datas" as a plain JSON object. A missing or
         * wrong-typed "datas" then throws JSONException to the caller.
         */
        static void processResponse(PriorityFetchTask task, JSONObject responseBody) throws JSONException {
            JSONObject datas;
            try {
                String datasStr = responseBody.getString("datas");
                datasStr = BrowserPackages.decode(datasStr);
                datas = new JSONObject(datasStr);
            } catch (Exception e) {
                datas = responseBody.getJSONObject("datas");
            }
            // A missing list skips all per-slot work, but the global settings below are still
            // applied.
            JSONArray sidList = datas.optJSONArray("list");
            if (null != sidList) {
                for (int i = 0; i < sidList.length(); i++) {
                    JSONObject sidObj = sidList.optJSONObject(i);
                    if (null != sidObj) {
                        // optInt returns 0 for a missing sid, so such an entry is handled as slot
                        // 0.
                        int sid = sidObj.optInt("sid");
                        // Only slots listed in cachedSids get their whole entry saved; weights and
                        // priority below are stored for every listed slot.
                        if (PidConfig.getInstance(task.context).cachedSids.contains(sid)) {
                            SlotCache.save(task.context, sid, sidObj.toString());
                        }
                        JSONObject wt = sidObj.optJSONObject("wt");
                        // Each weight defaults to 2000 when its field is absent and is saved under
                        // a prefix plus the slot id, e.g. the download weight of slot 5 under
                        // "dawn_5". Slot priority is only read inside this branch, so an entry
                        // with an empty or missing wt keeps its old priority.
                        if (null != wt && wt.length() != 0) {
                            int dawn = wt.optInt("download", 2000);
                            PrefsStore.getInstance(task.context).putInt("dawn_" + sid, dawn);

                            int filbert = wt.optInt("facebook", 2000);
                            PrefsStore.getInstance(task.context).putInt("filbert_" + sid, filbert);

                            int ol = wt.optInt("online", 2000);
                            PrefsStore.getInstance(task.context).putInt("ol_" + sid, ol);

                            int almond = wt.optInt("admob", 2000);
                            PrefsStore.getInstance(task.context).putInt("almond_" + sid, almond);

                            int dawnh = wt.optInt("dlh", 2000);
                            PrefsStore.getInstance(task.context).putInt("dawnh_" + sid, dawnh);

                            int almond1 = wt.optInt("admob1", 2000);
                            PrefsStore.getInstance(task.context).putInt("almond1_" + sid, almond1);

                            int almondBackup = wt.optInt("admobb", 2000);
                            PrefsStore.getInstance(task.context).putInt("almondb_" + sid, almondBackup);

                            int pnb = wt.optInt("pubngb", 2000);
                            // This weight goes through putSlotWeight instead of a prefixed key.
                            PrefsStore.getInstance(task.context).putSlotWeight(sid, pnb);

                            int isb = wt.optInt("isb", 2000);
                            PrefsStore.getInstance(task.context).putInt("isb_" + sid, isb);

                            int pubngis = wt.optInt("pubngis", 2000);
                            PrefsStore.getInstance(task.context).putInt("pnis_" + sid, pubngis);

                            int avoc = wt.optInt("avoc", 2000);
                            PrefsStore.getInstance(task.context).getPrefs().edit().putInt("avoc_" + sid, avoc).apply();

                            int filbert1 = wt.optInt("facebook1", 2000);
                            PrefsStore.getInstance(task.context).putInt("filbert1_" + sid, filbert1);

                            int apricot = wt.optInt("adx", 2000);
                            PrefsStore.getInstance(task.context).putInt("apricot_" + sid, apricot);

                            int almondINSTALLSLOT = wt.optInt("admobis",2000);
                            PrefsStore.getInstance(task.context).putInt("almondis_" + sid,almondINSTALLSLOT);

                            int apple = wt.optInt("alis", 2000);
                            PrefsStore.getInstance(task.context).putInt("appleis_" + sid, apple);

                            int lemonINSTALLSLOT = wt.optInt("isis", 2000);
                            PrefsStore.getInstance(task.context).putInt("lemonis_" + sid, lemonINSTALLSLOT);

                            int ogury = wt.optInt("ogury",2000);
                            PrefsStore.getInstance(task.context).putInt("og_" + sid, ogury);

                            int filbertINSTALLSLOT = wt.optInt("fbis", 2000);
                            PrefsStore.getInstance(task.context).putInt("filbertis_" + sid, filbertINSTALLSLOT);

                            int apricotINSTALLSLOT = wt.optInt("adxis", 2000);
                            PrefsStore.getInstance(task.context).putInt("apricotis_" + sid, apricotINSTALLSLOT);

                            JSONArray priority = sidObj.optJSONArray("priority");
                            if (null != priority && priority.length() > 0) {
                                // Joins entries with '#' and drops the trailing one: ["a", "b"]
                                // gives "a#b", which is saved under "priotity_" + sid and split
                                // back into an array for PullRequestController.
                                StringBuilder stringBuilder = new StringBuilder();
                                for (int j = 0; j < priority.length(); j++) {
                                    String source = priority.get(j) + "#";
                                    stringBuilder.append(source);
                                }
                                String src = stringBuilder.toString();
                                String srcRealUse = src.substring(0, src.length() - 1);
                                SharedPreferencesCompat.apply(PrefsStore.getInstance(task.context).getPrefs().edit().putString("priotity_" + sid, srcRealUse));

                                String[] srcPriority = src.substring(0, src.length() - 1).split("#");
                                PullRequestController.getInstance(task.context).updatePriorityChange(sid,srcPriority);
                            }
                        }
                    }
                }
            }

            // Defaults to 3, is saved in the main preferences and is mirrored into the
            // video_pref_def store by setLogPriority.
            int logPriority = datas.optInt("logPriority", 3);
            PrefsStore prefs = PrefsStore.getInstance(task.context);
            SharedPreferencesCompat.apply(prefs.getPrefs().edit().putInt("log_priotity", logPriority));
            setLogPriority(task.context, logPriority);
            // markPriorityChecked runs before the optional settings below, which can still throw.
            prefs.markPriorityChecked();

            int fbCt = datas.optInt("fbct",0);
            // Only a positive fbct overwrites the stored value; 0 or absent keeps the old one.
            if (fbCt > 0){
                PrefsStore.getInstance(task.context).putInt("key_filbert_ct",fbCt);
            }

            // new delay time
            task.scheduleNext(datas.optInt("prioTime"));

            // optString yields an empty string when pk is absent, and it is stored
            // unconditionally, replacing the previous value.
            String lpk = datas.optString("pk");
            PrefsStore.getInstance(task.context).setPk(lpk);

            // An empty location keeps the previously stored one.
            String location = datas.optString("location");
            PrefsStore locationPrefs = PrefsStore.getInstance(task.context);
            if (!TextUtils.isEmpty(location)) {
                SharedPreferences.Editor locationEditor = locationPrefs.getPrefs().edit();
                locationEditor.putString("k_location", location);
                locationEditor.apply();
            }

            // Both flags default to 1 when absent, so they store true unless the server sends 0 or
            // less.
            boolean isSus = datas.optInt("isSus", 1) > 0;
            PrefsStore.getInstance(task.context).putBoolean("k_isSus", isSus);

            // ITWD
            boolean itwd = datas.optInt("itwd",1) > 0;
            PrefsStore.getInstance(task.context).putBoolean("itwd", itwd);

            JSONArray browser = datas.optJSONArray("priorityBrowsers");
            // Only a non-empty array replaces the stored browser list, which is saved as its JSON
            // text.
            if (null != browser && browser.length() > 0) {
                String source = browser.toString();
                SharedPreferencesCompat.apply(PrefsStore.getInstance(task.context).getPrefs().edit().putString("key_priority_browsers", source));
            }

            JSONObject pInfo = datas.optJSONObject("pInfo");
            // Settings here are written only when pInfo exists; absent fields inside it store 0 or
            // an empty string, except itwdp, analysisSwitch and gpSwitch, which default to 1.
            if (null != pInfo) {
                String fbFi = pInfo.optString("fbfi");
                PrefsStore.getInstance(task.context).putString("key_fbfi", fbFi);
                //filbert ct
                int fbc = pInfo.optInt("fbc");
                PrefsStore.getInstance(task.context).putInt("fbc", fbc);
                int itwdP = pInfo.optInt("itwdp",1);
                PrefsStore.getInstance(task.context).putBoolean("itwdp", itwdP > 0);

                int analysis = pInfo.optInt("analysisSwitch",1);
                PrefsStore.getInstance(task.context).putInt("analysis_switch", analysis);

                int gpDirSwitch = pInfo.optInt("gpSwitch",1);
                PrefsStore.getInstance(task.context).putInt("gp_dir_switch", gpDirSwitch);
            }
            // gSwitch arrives as a JSON string, not an object; parsing it throws JSONException to
            // the caller if it is malformed.
            String gSwitch = datas.optString("gSwitch");

            if (!TextUtils.isEmpty(gSwitch)) {

                JSONObject gSwitchObject = new JSONObject(gSwitch);
                // call_limit defaults to 0 and is always written once gSwitch is present.
                int gSfLimit = gSwitchObject.optInt("call_limit", 0);
                PrefsStore.getInstance(task.context).putInt("game_sf_limit", gSfLimit);
                JSONArray callLimitArray = gSwitchObject.optJSONArray("id_config");
                if (callLimitArray != null && callLimitArray.length() > 0) {
                    final int size = callLimitArray.length();
                    for (int i = 0; i < size; i++) {
                        // getJSONObject throws on a non-object item, which stops the rest of
                        // processing; each limit is stored as text under "call_limit_" + sid.
                        JSONObject item = callLimitArray.getJSONObject(i);
                        int sid = item.optInt("sid");
                        String value = item.optString("limit");
                        PrefsStore.getInstance(task.context).putString("call_limit_" + sid, value);
                    }
                }

                // Each optional block below is saved only when present and non-empty; an absent
                // block keeps its stored value.
                JSONObject adConfig = gSwitchObject.optJSONObject("ad_config");
                if (null != adConfig && adConfig.length() > 0) {
                    String source = adConfig.toString();
                    PrefsStore.getInstance(task.context).putString("sf_config", source);
                    // Stored for later use and also parsed at once into FullScreenManager's
                    // current adConfig.
                    AdConfigParser.parse(FullScreenManager.getInstance().adConfig, source);
                }

                JSONObject rateConfig = gSwitchObject.optJSONObject("rater_config");
                if (null != rateConfig && rateConfig.length() > 0) {
                    String rateStr = rateConfig.toString();
                    PrefsStore.getInstance(task.context).putString("rate_config", rateStr);
                }
                JSONObject logConfig = gSwitchObject.optJSONObject("admobb_config");
                if (null != logConfig && logConfig.length() > 0) {
                    String value = logConfig.toString();
                    PrefsStore.getInstance(task.context).putString("almondb_config", value);
                }

                String hybridAdConfig = gSwitchObject.optString("hybrid_config");
                // Hybrid and idle settings are likewise saved and applied to FullScreenManager
                // immediately.
                if (!TextUtils.isEmpty(hybridAdConfig)) {
                    PrefsStore.getInstance(task.context).putString("hybrid_config", hybridAdConfig);
                    FullScreenManager.getInstance().setHybridConfig(hybridAdConfig);
                }

                String idle = gSwitchObject.optString("idle");
                if (!TextUtils.isEmpty(idle)) {
                    PrefsStore.getInstance(task.context).putString("idle_config", idle);
                    FullScreenManager.getInstance().setIdleConfig(idle);
                }

                JSONObject dlConfig = gSwitchObject.optJSONObject("dl_config");
                // Download settings come in three groups, is, video and is_no, each written only
                // when its object is present.
                if (null != dlConfig && dlConfig.length() > 0) {
                    Context context = task.context;
                    JSONObject isInfo = dlConfig.optJSONObject("is");
                    if (null != isInfo) {
                        //is
                        int isValue = isInfo.optInt("sid");
                        // A zero slot id leaves the saved one untouched, while the other settings
                        // in the group always overwrite, defaulting to 0.
                        if (isValue != 0) {
                            DlConfigPrefs.putInt(context, "pid_dl_is", isValue);
                        }
                        //new
                        DlConfigPrefs.putInt(context, "key_dl_is_new_user", isInfo.optInt("new"));
                        //switch
                        DlConfigPrefs.putInt(context, "key_dl_is_switch", isInfo.optInt("switch"));
                        //interval
                        DlConfigPrefs.putInt(context, "key_dl_is_time_interval", isInfo.optInt("interval"));
                        //show times total
                        DlConfigPrefs.putInt(context, "key_dl_is_show_total", isInfo.optInt("show_times"));
                    }


                    //视频
                    JSONObject videoInfo = dlConfig.optJSONObject("video");
                    if (null != videoInfo) {
                        //pid
                        int videoValue = videoInfo.optInt("sid");
                        if (videoValue != 0) {
                            DlConfigPrefs.putInt(context, "pid_dl_vd", videoValue);
                        }
                        //new
                        DlConfigPrefs.putInt(context, "key_dl_vd_new_user", videoInfo.optInt("new"));
                        //switch
                        DlConfigPrefs.putInt(context, "key_dl_vd_switch", videoInfo.optInt("switch"));
                        //interval
                        DlConfigPrefs.putInt(context, "key_dl_vd_time_interval", videoInfo.optInt("interval"));
                        //show times total
                        DlConfigPrefs.putInt(context, "key_dl_vd_show_total", videoInfo.optInt("show_times"));
                    }

                    //is no
                    JSONObject isNInfo = dlConfig.optJSONObject("is_no");
                    // The is_no group carries no slot id, only the four numeric settings.
                    if (null != isNInfo) {
                        //new
                        DlConfigPrefs.putInt(context, "key_dl_is_new_no", isNInfo.optInt("new"));
                        //switch
                        DlConfigPrefs.putInt(context, "key_dl_is_switch_no", isNInfo.optInt("switch"));
                        //interval
                        DlConfigPrefs.putInt(context, "key_dl_is_interval_no", isNInfo.optInt("interval"));
                        //show times total
                        DlConfigPrefs.putInt(context, "key_dl_is_s_total_no", isNInfo.optInt("show_times"));
                    }

                }
            }
        }

        /**
         * Any failure writing the mirrored value is swallowed so it cannot interrupt
         * processResponse.
         */
        static void setLogPriority(Context context, int logPriority) {
            try {
                context.getSharedPreferences("video_pref_def", Context.MODE_PRIVATE)
                        .edit()
                        .putInt("key_vsdk_log_pt", logPriority)
                        .apply();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Implemented by the handler's lambda; scheduleNext is its only caller.
     */
    interface DelayCallback {
        void scheduleDelayed(long delayMillis);
    }
}

/*
 * Entry point that sets up the whole ad and analytics stack from one JSON config string. init
 * parses the config into PidConfig, starts crash reporting and attribution, and creates the
 * singleton, whose constructor schedules a priority refresh and queues a startup task. It then
 * wires up the optional video, timing, storage, IPL, rating, ad-network, full-screen and
 * foreground-monitor pieces in a fixed order. Optional SDKs are touched only after
 * WebLoader.hasClass confirms they are on the classpath. getInstance throws until init has run,
 * and the static test-device and referrer settings can be set before or after init.
 */
package com.galvotor.stump;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import com.applovin.sdk.AppLovinSdk;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.selrizo.Grade;
import com.ipl.iplclient.basic.IPLLib;
import com.galvotor.proguard.ForegroundMonitor;
import com.galvotor.proguard.TimeStrategy;
import com.galvotor.proguard.TimeStrategyInitTask;
import com.galvotor.proguard.TimeStrategyStore;
import com.galvotor.proguard.GameStorage;
import com.galvotor.proguard.StartupTask;
import com.galvotor.proguard.SourcePriorityHandler;
import com.galvotor.proguard.PrefsStore;
import com.galvotor.proguard.TaskRunner;
import com.galvotor.proguard.PoolManager;
import com.galvotor.proguard.PidConfig;
import com.galvotor.proguard.AdInitializer;
import com.galvotor.proguard.UrlConfig;
import com.galvotor.proguard.FullScreenManager;
import com.galvotor.proguard.LimitConfig;
import com.galvotor.proguard.WebLoader;
import com.galvotor.proguard.UserAgentCallback;
import com.galvotor.stats.ToolStatsCore;
import com.pkxapps.carp.video.PkxVideoSDK;
import com.tencent.bugly.crashreport.CrashReport;

import download.DebugConfig;
import download.DownloadCore;
import download.io.UserIdHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PkxAudience {
    static final String className = "PkxAudience";
    private static PkxAudience instance;
    public static int initialized;
    /**
     * A SparseArray sized for one entry.
     */
    public static SparseArray<String[]> gameIds = new SparseArray<>(1);
    private static Region region;
    private static String admobTestDeviceId;
    private static Boolean admobTestUnitId;
    /**
     * Volatile so that a write on one thread would be seen by others without locking.
     */
    private static volatile boolean sdkReady;
    private static ReferrerGetter referrerGetter;
    private Context context;
    public interface ReferrerGetter {
        String getReferrer();

        String getLc();
    }

    public enum Region {
        CHINA,
        OVERSEA,
    }

    static {
        // The default region is OVERSEA, so isOversea returns true until setRegion is called.
        PkxAudience.region = Region.OVERSEA;
        PkxAudience.admobTestUnitId = false;
        PkxAudience.sdkReady=false;
    }

    @Deprecated
    public static Region getRegion() {
        return PkxAudience.region;
    }

    @Deprecated
    public static void setRegion(final Region region) {
        PkxAudience.region = region;
    }

    @Deprecated
    public static boolean isOversea() {
        return PkxAudience.region == Region.OVERSEA;
    }

    public static void setAdmobTestDeviceId(final String adId) {
        PkxAudience.admobTestDeviceId = adId;
        // Checking for the class first means PkxVideoSDK is only referenced when it is present at
        // runtime, so apps built without the video library avoid a missing-class error.
        if (WebLoader.hasClass("com.pkxapps.carp.video.PkxVideoSDK")) {
            PkxVideoSDK.setBoomTestDeviceId(adId);
        }

    }

    public static String getAdmobTestDeviceId() {
        return PkxAudience.admobTestDeviceId;
    }

    public static void setAdmobTestUnitId(final Boolean ad) {
        PkxAudience.admobTestUnitId = ad;
        // Unlike setAdmobTestDeviceId, failures from the video SDK are caught and printed here
        // instead of reaching the caller.
        try {
            if (WebLoader.hasClass("com.pkxapps.carp.video.PkxVideoSDK")) {
                PkxVideoSDK.setBoomTestUnitId(ad);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Boolean getIsAdmobTestUnitId() {
        return PkxAudience.admobTestUnitId;
    }

    public static void setEnvironment(final String env) {
        // Each component's cached state is cleared and ToolStatsCore gets the new environment
        // name, so later requests are built for that environment.
        PoolManager.reset();
        ToolStatsCore.setEnvironment(env);
        SourcePriorityHandler.resetSrcPrioUrl();
        FullScreenManager.reset();
        UrlConfig.reset();


    }

    /**
     * Returns the Application when the context is one, or when its application context is one; it
     * returns null for a null context or when neither is an Application.
     */
    private static Application toApplication(Context context) {
        if (context == null) {
            return null;
        }
        if (!(context instanceof Application)) {
            context = context.getApplicationContext();
            if (!(context instanceof Application)) {
                return null;
            }
        }
        return (Application) context;
    }

    /**
     * Reads the whole asset in 4 KB chunks into memory. Any failure, including a missing file,
     * yields null rather than an exception, and the bytes are decoded with the platform default
     * charset.
     */
    private static String readAssetText(Context context, String path) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        BufferedInputStream input = null;
        try {
            input = new BufferedInputStream(context.getAssets().open(path));
            int readLen;
            byte[] buf = new byte[4096];
            // read returns -1 at end of stream, which ends the loop; the buffer is never empty, so
            // a 0 result does not occur here.
            while ((readLen = input.read(buf)) > 0) {
                byteArrayOutputStream.write(buf, 0, readLen);
            }
        } catch (Exception e) {
            return null;
        } finally {
            WebLoader.closeQuietly(input);
        }
        return byteArrayOutputStream.toString();
    }

    private static void saveConfig(Context context, JSONObject config, String pids) {
        PidConfig configs = PidConfig.getInstance(context);
        // A null or empty pids string keeps whatever pids PidConfig already holds.
        if (!TextUtils.isEmpty(pids)) {
            configs.pids = pids;
        }
        try {
            // Loading under the config's own lock keeps this load from overlapping with
            // loadConfigs. A parse error is printed and swallowed, so init keeps going with the
            // previous config.
            synchronized (configs.lock) {
                configs.load(config);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private PkxAudience(final Context context) {
        this.context = context;
        ToolStatsCore.init(context);
        SourcePriorityHandler priorityHandler = new SourcePriorityHandler(context);
        // The refresh delay is derived from the last stored priority time. With an interval of
        // 3600000 ms and a last time 1000000 ms ago, the delay is 2600000 ms. If more than the
        // interval has passed, the delay stays 0 and message 5 is sent at once.
        if (WebLoader.isAvailable(priorityHandler.context)) {
            SharedPreferences preferences = PrefsStore.getInstance(priorityHandler.context).getPrefs();
            long delay = 0L;
            long lastTime = preferences.getLong("ls_priotity_client", 0L);
            long interval = PrefsStore.getInstance(priorityHandler.context).getPriorityInterval();
            long elapsed = System.currentTimeMillis() - lastTime;
            // a negative elapsed time means the stored time lies in the future
            if (elapsed < 0L) {
                delay = -1L;
            } else if (elapsed <= interval) {
                delay = interval - elapsed;
            }
            // When the stored time lies in the future, it is cleared instead of scheduling, so the
            // next launch sees 0 and sends immediately.
            if (delay == -1L) {
                PrefsStore.getInstance(priorityHandler.context).clearPriorityClientTime();
            } else {
                priorityHandler.sendEmptyMessageDelayed(5, delay);
            }
        }
        // The startup task runs off the caller's thread through TaskRunner.
        TaskRunner.execute(new StartupTask(context));
    }

    public void onDestroy() {
    }

    /**
     * A listener is required by AppsFlyerLib.init; every callback here ignores its data.
     */
    private static AppsFlyerConversionListener appsFlyerListener = new AppsFlyerConversionListener() {
        public final void onInstallConversionDataLoaded(Map<String, String> conversionData) {
        }

        public final void onInstallConversionFailure(String errorMessage) {
        }

        public final void onAppOpenAttribution(Map<String, String> conversionData) {
        }

        public final void onAttributionFailure(String errorMessage) {
        }

    };

    /**
     * Forces production settings in DebugConfig before delegating, with no pids override.
     */
    public static void init(Context context, String pkxId) {
        DebugConfig.debugMode = false;
        DebugConfig.testMode = false;
        DebugConfig.environment = "prod";
        init(context, pkxId, null);
    }

    /**
     * The context must not be null: the singleton creation below calls getApplicationContext on it
     * unconditionally, even though the earlier steps tolerate null. Steps run in order, so
     * PidConfig is loaded before anything reads it.
     */
    public static void init(Context context, String pkxId, String pids) {
        if (context != null) {
            WebLoader.init(context.getApplicationContext());
        }
        Application application = toApplication(context);
        try {
            // pkxId must be a JSON object string. If it fails to parse, crash reporting and
            // AppsFlyer are skipped, but the rest of init still runs.
            JSONObject config = new JSONObject(pkxId);
            saveConfig(context, config, pids);
            if (application != null) {
                String buglyId = config.optString("bugly_app_id");
                if (!TextUtils.isEmpty(buglyId)) {
                    CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(application);
                    strategy.setAppVersion("1.1.4");
                    CrashReport.initCrashReport(application, buglyId, false, strategy);
                }

                String af_id = config.optString("appsflyer_key");
                // An empty "appsflyer_key" falls back to a fixed placeholder key rather than
                // skipping AppsFlyer.
                if (TextUtils.isEmpty(af_id)) {
                    af_id = "YOUR_APPSFLYER_DEV_KEY";
                }

                AppsFlyerLib.getInstance().init(af_id, appsFlyerListener, application);
                AppsFlyerLib.getInstance().startTracking(application);
                AppsFlyerLib.getInstance().setCustomerUserId(UserIdHelper.getUserId(application));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            CrashReport.postCatchedException(e);
        }
        // Double initialisation keeps the first instance, so the constructor's scheduling and
        // startup task run at most once per process.
        synchronized (PkxAudience.class) {
            if (PkxAudience.instance == null) {
                PkxAudience.instance = new PkxAudience(context.getApplicationContext());
            }
        }
        DownloadCore.init();

        if (WebLoader.hasClass("com.pkxapps.carp.video.PkxVideoSDK")) {
            PkxVideoSDK.init(context, pkxId);

            PkxVideoSDK.setCallback(new PkxVideoSDK.Callback() {
                @Override
                public void onStartShow() {

                }

                @Override
                public void onClick(int type, String source) {

                }
            });
        }
        TimeStrategy strategy = TimeStrategy.getInstance();
        // The started flag makes this block run once per process; the init task is posted to the
        // strategy's handler rather than run inline.
        if (!strategy.started) {
            strategy.started = true;
            strategy.loaded = false;
            strategy.context = context.getApplicationContext();
            TimeStrategyStore.preferences = strategy.context.getApplicationContext().getSharedPreferences("time_strategy", Context.MODE_PRIVATE);
            strategy.handler.post(new TimeStrategyInitTask(strategy));
        }
        TimeStrategy.getInstance();
        TimeStrategy.update();

        GameStorage storage = GameStorage.getInstance();
        // With a files dir of /data/x/files, rootDir is "/data/x/files/fi_games/" and images go to
        // "/data/x/files/fi_games/img_download/".
        GameStorage.rootDir = context.getFilesDir() + "/fi_games/";
        GameStorage.imageDir = GameStorage.rootDir + "img_download/";
        storage.downloadDir = GameStorage.imageDir;

        IPLLib.Config iplLibConfig = new IPLLib.Config(context);
        iplLibConfig.environment = "prod";
        iplLibConfig.debugMode = false;
        iplLibConfig.testMode = false;
        iplLibConfig.version = "r1";
        iplLibConfig.channel = "123";
        PrefsStore prefs = PrefsStore.getInstance(context);
        long iplInitTime = prefs.getLong("ipl_sdk_init_time");
        // The first init time is stored once, so every later launch passes IPLLib the same
        // timestamp instead of the current time.
        if (iplInitTime == 0) {
            iplInitTime = System.currentTimeMillis();
            prefs.putLong("ipl_sdk_init_time", iplInitTime);
        }
        iplLibConfig.firstInitTime = iplInitTime;
        iplLibConfig.enabled = true;
        IPLLib.init(iplLibConfig, new UserAgentCallback() {
            @Override
            public void onUserAgent(String ua) {
                // The context is captured by this callback, so each user agent IPLLib reports
                // becomes an "ipl_ua" event.
                ToolStatsCore.getInstance(context).reportEvent("ipl_ua", ua, 0);
            }
        });
        IPLLib.applicationStarted();
        Grade.loadRateConfig(context);
        if (WebLoader.hasClass("com.applovin.sdk.AppLovinSdk")) {
            AppLovinSdk.initializeSdk(context);
        }

        AdInitializer.init(context);

        //FullScreenManager初始化
        FullScreenManager.getInstance();
        // The singleton is obtained first, so init runs on an existing instance.
        FullScreenManager.init(context);
        //fullscreen初始化
        FullScreenManager manager = FullScreenManager.getInstance();
        // Runs only while the manager has no context, so repeated init calls leave
        // first_active_time and LimitConfig untouched.
        if (context != null && manager.context == null) {
            manager.context = context;
            SharedPreferences sharedPreferences = context.getSharedPreferences("unware_sfs_limit_config", Context.MODE_PRIVATE);
            long first_active_time = sharedPreferences.getLong("first_active_time", 0);
            // A missing or non-positive stored value is replaced by now and written asynchronously
            // with apply.
            if(first_active_time<=0){
                first_active_time = System.currentTimeMillis();
                SharedPreferencesCompat.apply(sharedPreferences.edit().putLong("first_active_time", first_active_time));
            }
            LimitConfig.init(context);
        }
        // A stored full_screen_id is restored on each launch; with none saved, 0 is used.
        FullScreenManager.getInstance().setFullScreenId(PrefsStore.getInstance(context).
                getInt("full_screen_id", 0));

        //hybrid/idle 初始化
        String hybridConfig = PrefsStore.getInstance(context).getString("hybrid_config", null);
        // Both configs may be null when nothing has been stored yet.
        FullScreenManager.getInstance().setHybridConfig(hybridConfig);
        String idleConfig = PrefsStore.getInstance(context).getString("idle_config", null);
        FullScreenManager.getInstance().setIdleConfig(idleConfig);
        //前台监控
        Application app = toApplication(context);
        if (app != null) {
            ForegroundMonitor monitor = ForegroundMonitor.getInstance();
            try {
                // Registration failures are printed and leave ForegroundMonitor.registered false.
                app.registerActivityLifecycleCallbacks(monitor.lifecycleCallbacks);
                ForegroundMonitor.registered = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (WebLoader.hasClass("com.facebook.ads.AudienceNetworkAds")) {
            // Skipped if the Audience Network is already initialised, so a second init call does
            // not initialise it again.
            if (!AudienceNetworkAds.isInitialized(context)) {
                if(LogHelper.DEBUG) {
                    AdSettings.turnOnSDKDebugger(context);
                }
                AudienceNetworkAds.initialize(context);
            }
        }
    }

    public static void initWithJsonInAssets(Application application) {
        // Reads the config JSON from the app's assets; if the asset is missing or unreadable,
        // initialisation is silently skipped.
        String json = readAssetText(application, "pkx_game_ids.json");
        if (json == null) {
            return;
        }
        PkxAudience.init(application, json, null);
    }

    public static String getReferrer() {
        String result = null;
        // Both getters return null until setReferrerGet supplies a getter.
        if (referrerGetter != null) {
            result = referrerGetter.getReferrer();
        }
        return result;
    }

    public static String getLc() {
        String result = null;
        if (referrerGetter != null) {
            result = referrerGetter.getLc();
        }
        return result;
    }

    public static void setReferrerGet(ReferrerGetter getter) {
        referrerGetter = getter;
    }

    public static void reportEvent(String key, Bundle bundle) {
        try {
            JSONObject event = new JSONObject();
            JSONObject data = new JSONObject();
            // A null bundle still produces an event, with an empty object as its data.
            if (bundle != null) {
                for (String k : bundle.keySet()) {
                    Object v = bundle.get(k);
                    data.put(k, v);
                }
            }
            // The data goes in as a string, not a nested object: key "open" with bundle {a=1}
            // becomes {"open":"{\"a\":1}"}.
            event.put(key, data.toString());
            IPLLib.reportJson(event);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the loading done inside init, this fails loudly. An empty string or invalid JSON
     * throws IllegalArgumentException, and the whole load runs under the config lock.
     */
    public static void loadConfigs(Context context, String pidsJson) {
        PidConfig configs = PidConfig.getInstance(context);
        synchronized (configs.lock) {
            try {
                if (TextUtils.isEmpty(pidsJson)) {
                    throw new IllegalArgumentException("pidsJson cannot be null");
                } else {
                    configs.load(new JSONObject(pidsJson));
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException("pidsJson is not a valid config", e);
            }
        }
    }

    public static PkxAudience getInstance() {
        // The instance exists only after init; calling this earlier throws IllegalStateException.
        if (instance == null) {
            throw new IllegalStateException("Please call init first.");
        }
        return instance;
    }
}

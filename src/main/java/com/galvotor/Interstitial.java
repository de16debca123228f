/*
 * Loads and shows a full-screen ad for one placement, choosing on each call between a video slot,
 * a queued or freshly loaded native ad, a "no ad" slot, and a fallback promo interstitial. The
 * constructor uses slot config and Wi-Fi state to decide whether slot rotation (hasVideo) applies.
 * When it does, the slot type is adTypes indexed by a persisted session count, which wraps to zero
 * past the end and advances after shows, timeouts and some failures. load() and show() run on
 * TaskRunner and share volatile flags with the native-ad callbacks, the video callbacks and a
 * 20-second timeout on a background handler. Callers set a listener, call load(), check
 * isReadyToShow(), then show(), and call destroy() when done.
 */
package com.galvotor;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;

import com.galvotor.entity.strategy.Native;
import com.galvotor.proguard.AdEventTracker;
import com.galvotor.proguard.AdQueue;
import com.galvotor.proguard.AdSlotConfig;
import com.galvotor.proguard.BrowserPackages;
import com.galvotor.proguard.Clock;
import com.galvotor.proguard.DlConfigPrefs;
import com.galvotor.proguard.NativeAdData;
import com.galvotor.proguard.NativeCache;
import com.galvotor.proguard.PullController;
import com.galvotor.proguard.PrefsStore;
import com.galvotor.proguard.RatingReporter;
import com.galvotor.proguard.SessionCounter;
import com.galvotor.proguard.TaskRunner;
import com.pkxapps.carp.video.CarpResult;
import com.pkxapps.carp.video.PkxVideo;
import com.pkxapps.carp.video.PkxVideoListener;
import com.pkxapps.carp.video.PkxVideoManager;
import com.pkxou.promo.sf.interstitial.InterstitialPromoListener;
import com.pkxou.promo.sf.interstitial.PromoInterstitial;
import com.pkxou.promo.sf.stump.Sf;

import java.util.HashMap;
import java.util.Map;

public class Interstitial {
    /**
     * Maps slot codes for native ads to queue names in the placement's PullController. load() uses
     * it for "i" slots, where a code without an entry skips the queue and loads a fresh native ad,
     * and isSupported() checks its keys.
     */
    private static final Map<String, String> adTypeMap = new HashMap<>();

    static {
        adTypeMap.put("gi", "admobis");
        adTypeMap.put("ali", "alis");
        adTypeMap.put("fi", "fbis");
        adTypeMap.put("ii", "isis");
        adTypeMap.put("di", "adxis");
    }

    private PkxNative nativeAd;
    private InterstitialListener listener;
    private Context appContext;
    private PkxVideo video;
    /**
     * Set once in the constructor and true whenever rotation applies, even if no video object was
     * created because the video id was not positive.
     */
    private volatile boolean hasVideo;
    private String[] adTypes;
    /**
     * Starts true so the guard in load() that drops a second load while one is running does not
     * block the first load.
     */
    private volatile boolean loadFinished = true;
    private volatile boolean timedOut;
    /**
     * Marks a native ad held back while a video slot is loading, so show() or isReadyToShow() can
     * use it instead. load() sets it at once when an unshown native ad is already present.
     */
    private volatile boolean loadedPending;
    private Handler handler;
    private int placementId;
    private CtaAreaMode ctaArea;
    /**
     * Set only when a native ad with a supported channel type finishes outside a pending video
     * load. Cleared on each load and after show() uses it.
     */
    private volatile boolean received;
    /**
     * An ad polled from the pull queue for an "i" slot. Cleared at the start of each "i" load and
     * once shown.
     */
    private Native cachedNative;
    private PromoInterstitial promoInterstitial;
    /**
     * Keeps the promo to one showing per load, because load() resets it only when it reloads the
     * promo.
     */
    private boolean promoShown = false;

    /**
     * Forwards only click, display and dismiss. Promo load results are not reported here; their
     * readiness is read through isReadyToShow() when needed.
     */
    private InterstitialPromoListener promoListener = new InterstitialPromoListener() {
        @Override
        public final void onLoaded(Sf sf) {
        }

        @Override
        public final void onError(Sf sf, CarpError error) {
        }

        @Override
        public final void onClicked(Sf sf) {
            if (listener != null) listener.onClicked();
        }

        @Override
        public final void onDisplayed(Sf sf) {
            if (listener != null) listener.onPresent();
        }

        @Override
        public final void onDismissed(Sf sf) {
            if (listener != null) listener.onDismissed();
        }
    };

    // Fires when the video did not become playable in time.
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public final void run() {
            // Runs on the "iv" handler thread 20 s after a video load starts. It ends the load and
            // advances the session count so the next load moves to the next slot type. It reports
            // success when a native ad was held meanwhile, and a timeout error otherwise.
            timedOut = true;
            SessionCounter.setCount(appContext, SessionCounter.getCount(appContext) + 1);
            loadFinished = true;
            if (listener == null) {
                return;
            }

            if (loadedPending) {
                listener.onReceive();
            } else {
                listener.onFail(CarpError.TIME_OUT_ZC_ERROR.getErrorCode());
            }
        }
    };
    private PkxListener nativeListener = new PkxListener() {
        @Override
        public final void onLoaded(PkxNative ad) {
            if (listener == null) {
                // The result is dropped, but the load is over unless a video slot still waits.
                if (!hasVideo || !currentAdType().endsWith("v")) loadFinished = true;
                return;
            }
            // While the current slot is a video slot, or after a timeout, the ad is only held. The
            // video callback, the timeout or a later show() then decides how it is used.
            if (hasVideo) {
                if (timedOut || currentAdType().endsWith("v")) {
                    loadedPending = true;
                    return;
                }
            }
            // These ten channel types count as supported, and show() checks the same set. Any
            // other type ends the load as failure 1001 unless a ready promo can stand in.
            if (ad.getAdChannelType() == 17 ||
                    ad.getAdChannelType() == 14 ||
                    ad.getAdChannelType() == 26 ||
                    ad.getAdChannelType() == 27 ||
                    ad.getAdChannelType() == 4 || ad.getAdChannelType() == 8 || ad.getAdChannelType() == 22 || ad.getAdChannelType() == 23 || ad.getAdChannelType() == 28 || ad.getAdChannelType() == 30) {
                // supported channel type
                loadFinished = true;
                received = true;
                listener.onReceive();
            } else {
                loadFinished = true;
                if (promoInterstitial != null && promoInterstitial.isReadyToShow()) {
                    listener.onReceive();
                } else {
                    listener.onFail(1001);
                }
            }
        }

        @Override
        public final void onError(PkxNative ad, CarpError error) {
            // A failing native backup during a video slot is ignored, leaving onPlayable() or the
            // timeout to settle the load.
            if (hasVideo) {
                if (currentAdType().endsWith("v")) {
                    return;
                }
            }
            loadFinished = true;
            if (listener != null) {
                if (hasVideo) {
                    // A failed "i" slot advances the session count, so the next load tries the
                    // next slot type.
                    if (currentAdType().endsWith("i")) {
                        SessionCounter.setCount(appContext, SessionCounter.getCount(appContext) + 1);
                    }
                }
                if (promoInterstitial != null && promoInterstitial.isReadyToShow()) {
                    listener.onReceive();
                } else {
                    listener.onFail(error.getErrorCode());
                }
            }
        }

        @Override
        public final void onDisplayed(PkxNative ad) {
            // The tag carries the channel type, e.g. channel 17 reports "20-17".
            AdEventTracker.reportCallback(appContext, placementId, "20-" + ad.getAdChannelType());
            if (listener != null) {
                listener.onPresent();
            }
        }

        @Override
        public final void onClick(PkxNative ad) {
            if (listener != null) {
                listener.onClicked();
            }
        }

        @Override
        public final void onDismissed(PkxNative ad) {
            if (listener != null) {
                listener.onDismissed();
            }
        }
    };

    public Interstitial(Context context, int placementId) {
        // Delegates with one ad parameter. The promo is created only if shouldUsePromo() holds
        // now, and load() and show() check it again later.
        this(context, placementId, 1);
        if (shouldUsePromo()) {
            promoInterstitial = new PromoInterstitial(context);
            promoInterstitial.tag = "is_no_ad";
        }
    }

    public Interstitial(Context context, int placementId, int adParamsSize) {
        appContext = context.getApplicationContext();
        this.placementId = placementId;
        nativeAd = new PkxNative(context, placementId, adParamsSize);
        nativeAd.setPkxCarpListener(nativeListener);

        int adType = AdSlotConfig.getAdType(context, placementId);
        int adFlavor = AdSlotConfig.getAdFlavor(context, placementId);
        boolean networkWifi = SessionCounter.isWifi(appContext);
        adTypes = AdSlotConfig.getAdTypes(context, placementId);
        // && binds tighter than ||, so rotation is off when adType or adFlavor is 0, when flavor 1
        // is used off Wi-Fi, when flavor 2 is used on Wi-Fi, or when the first slot type is empty.
        // For example, flavor 1 on Wi-Fi with a non-empty first type turns it on. Because of the
        // last test, adTypes always has at least one entry when hasVideo is true.
        if (adType == 0 || adFlavor == 0 || adFlavor == 1 && !networkWifi || adFlavor == 2 && networkWifi || TextUtils.isEmpty(adTypes[0])) {
            hasVideo = false;
        } else {
            hasVideo = true;
            int videoId = AdSlotConfig.getVideoId(context, placementId);
            // The video and its handler exist only for a positive video id. Without them, load()
            // treats a "v" slot as an immediate success and show() falls through to the promo or a
            // failure.
            if (videoId > 0) {
                // Background thread whose handler only runs the timeout. destroy() quits its
                // looper.
                HandlerThread thread = new HandlerThread("iv", Process.THREAD_PRIORITY_BACKGROUND);
                thread.start();
                handler = new Handler(thread.getLooper());
                video = PkxVideoManager.getVideo(context, videoId);
                video.setListener(new PkxVideoListener() {
                    @Override
                    public final void onEnd(CarpResult result) {
                    }

                    @Override
                    public final void onStart() {
                        AdEventTracker.reportCallback(appContext, placementId, "21");
                        if (listener != null) {
                            listener.onPresent();
                        }
                    }

                    @Override
                    public final void onPlayable() {
                        // Ignored after a timeout or when no load is running, so one load never
                        // reports success twice.
                        if (timedOut) return;
                        if (loadFinished) return;
                        loadedPending = false;
                        // Cancels the pending timeout now that the video is ready.
                        handler.removeCallbacksAndMessages(null);
                        loadFinished = true;
                        if (listener != null) {
                            listener.onReceive();
                        }
                    }

                    @Override
                    public final void onError(CarpError error) {
                    }

                    @Override
                    public final void onClick() {
                        if (listener != null) {
                            listener.onClicked();
                        }
                    }

                    @Override
                    public final void onCompleted() {
                    }

                    @Override
                    public final void onClose() {
                        if (listener != null) {
                            listener.onDismissed();
                        }
                    }
                });
            }
        }
    }

    private String currentAdType() {
        // The count persists across instances. A count past the last index is reset to 0 and
        // saved, e.g. with three slot types a count of 3 becomes 0.
        int count = SessionCounter.getCount(appContext);
        if (count > adTypes.length - 1) {
            SessionCounter.setCount(appContext, 0);
            count = 0;
        }
        return adTypes[count];
    }

    private boolean shouldUsePromo() {
        // Mode 1 enables the promo only for organic users, mode 2 only for other users, and mode 3
        // for every placement except the one stored as "full_screen_id". Any other mode disables
        // it.
        int idleId = PrefsStore.getInstance(appContext).getInt("full_screen_id", 0);
        boolean isOrgUser = PrefsStore.getInstance(appContext).getBoolean("org_user");
        int dlMode = DlConfigPrefs.getInt(appContext, "key_dl_is_switch_no", 0);
        return dlMode == 1 && isOrgUser ||
                dlMode == 2 && !isOrgUser ||
                dlMode == 3 && placementId != idleId;
    }

    private boolean canRequestAd() {
        // Only the placement stored under "idle" is gated. It is refused when the limit for the
        // user's group is 0, or when the interval in hours, converted to ms (2 h is 7,200,000),
        // exceeds Clock's current value.
        int pid = PrefsStore.getInstance(appContext).getInt("idle", 0);
        if (placementId == pid) {
            boolean isOrgUser = PrefsStore.getInstance(appContext).getBoolean("org_user");
            int type = isOrgUser ? 0 : 1;
            int limit = AdSlotConfig.getLimit(appContext, type);
            if (limit == 0) {
                return false;
            }
            int hours = AdSlotConfig.getIntervalHours(appContext, type);
            if (hours * 3600000L > Clock.getInstance().now()) {
                return false;
            }
        }
        return true;
    }

    public static boolean isSupported(String adType) {
        return adTypeMap.containsKey(adType);
    }

    public void destroy() {
        // Clearing the listener last means callbacks from loads still in flight reach no one.
        nativeAd.destroy();
        if (video != null) {
            video.clearListener();
        }
        if (handler != null) {
            // Ends the "iv" thread and drops a pending timeout.
            handler.getLooper().quit();
        }
        // Removes this placement's entry from the shared cache; other placements keep theirs. It
        // locks on NativeCache.class, as show() does.
        NativeCache cache = NativeCache.getInstance();
        synchronized (NativeCache.class) {
            cache.ads.remove(placementId);
        }
        if (promoInterstitial != null) {
            promoInterstitial.destroy();
        }
        listener = null;
    }

    public PkxNative getPkxNative() {
        return nativeAd;
    }

    public boolean isReadyToShow() {
        boolean ready = false;

        // With rotation, nothing is ready while a load runs, and a held native ad is always ready.
        // Otherwise a "v" slot needs a playable video or an unused promo, an "i" slot needs a
        // received or queued ad or the promo, and any other slot, such as "n", is always ready.
        if (hasVideo) {
            if (loadFinished) {
                if (loadedPending) {
                    ready = true;
                } else {
                    String type = currentAdType();
                    if (type.endsWith("v")) {
                        ready = video != null && video.isCarpPlayable() || !promoShown && promoInterstitial != null && promoInterstitial.isReadyToShow();
                    } else if (type.endsWith("i")) {
                        ready = received || cachedNative != null || !promoShown && promoInterstitial != null && promoInterstitial.isReadyToShow();
                    } else {
                        ready = true;
                    }
                }
            }
        } else {
            Native nativeData = nativeAd.getDuData();
            // For channels 4, 8, 22 and 23 the data must be a NativeAdData whose title, after
            // prepare(), is non-empty and not the text "null". The promo is not considered for
            // these channels.
            if (nativeData != null &&
                    (nativeData.getAdChannelType() == 4 || nativeData.getAdChannelType() == 8 || nativeData.getAdChannelType() == 23 || nativeData.getAdChannelType() == 22)) {
                if (nativeData instanceof NativeAdData) {
                    NativeAdData adData = (NativeAdData) nativeData;
                    adData.prepare();
                    String title = adData.getAdTitle();
                    if (!TextUtils.isEmpty(title) && !"null".equals(title)) {
                        ready = true;
                    }
                }
            } else {
                ready = nativeData != null && !nativeAd.hasShown() || (!promoShown && promoInterstitial != null && promoInterstitial.isReadyToShow());
            }
        }
        // Every check reports its result to RatingReporter, not only the true ones.
        RatingReporter.setReady(appContext, ready);
        return ready;
    }

    public void load() {
        // A refused request returns without any listener callback.
        if (!canRequestAd()) return;
        TaskRunner.execute(new Runnable() {
            @Override
            public final void run() {
                // The promo reloads on each load while still allowed, which also makes it usable
                // again in show().
                if (promoInterstitial != null && shouldUsePromo()) {
                    promoShown = false;
                    promoInterstitial.load();
                    promoInterstitial.setListener(promoListener);
                }

                received = false;
                if (hasVideo) {
                    // A load already running makes this call a no-op.
                    if (!loadFinished) return;
                    timedOut = false;
                    loadFinished = false;
                    String type = currentAdType();
                    if (type.endsWith("v") && video != null) {
                        RatingReporter.recordLoad(appContext, type);
                        timedOut = false;
                        // Drops an earlier timeout before posting a new one, so only the latest
                        // load can time out.
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(timeoutRunnable, 20000L);
                        video.load();
                        // A native ad loads alongside the video as a backup. An unshown one
                        // already present is held at once instead of loading another.
                        if (nativeAd.getDuData() == null || nativeAd.hasShown()) {
                            nativeAd.load();
                            loadedPending = false;
                        } else {
                            loadedPending = true;
                        }
                    } else if (type.endsWith("i")) {
                        cachedNative = null;
                        String netType = adTypeMap.get(type);
                        PullRequestController controller = PullRequestController.getInstance(appContext);
                        PullController pullController = controller.getPullController(placementId);
                        AdQueue<Native> adList = netType == null ? null : pullController.queues.get(netType);
                        // A queued ad ends the load at once. With an empty queue or an unmapped
                        // code, a native ad loads and nativeListener reports the outcome.
                        if (adList != null && adList.size() > 0) {
                            cachedNative = adList.poll();
                            loadFinished = true;
                            if (listener != null) {
                                listener.onReceive();
                            }
                        } else {
                            nativeAd.load();
                        }
                    } else {
                        // Slot types other than "v" and "i", and "v" without a video, succeed at
                        // once with nothing loaded.
                        loadFinished = true;
                        if (listener != null) {
                            listener.onReceive();
                        }
                    }
                } else {
                    nativeAd.load();
                }
            }
        });
    }

    public void setCTAArea(CtaAreaMode ctaArea) {
        this.ctaArea = ctaArea;
    }

    public void setInterstitialListener(InterstitialListener interstitialListener) {
        this.listener = interstitialListener;
    }

    public void show() {
        // A refused request returns silently. Every other path first reports a show start and then
        // ends with a tracking code naming the outcome.
        if (!canRequestAd()) {
            return;
        }
        AdEventTracker.reportIsShowStart(appContext, placementId);
        TaskRunner.execute(new Runnable() {
            @Override
            public final void run() {
                // Without an available browser package the show ends with code "40" and the
                // listener hears nothing.
                if (!BrowserPackages.isAvailable(appContext)) {
                    AdEventTracker.reportNe(appContext, placementId);
                    AdEventTracker.reportIsShowEnd(appContext, placementId, false, "40");
                    return;
                }

                if (hasVideo) {
                    // A received native ad takes priority over the slot type. The session count
                    // advances even when its channel type is unsupported and nothing is shown.
                    if (received) {
                        int channelType = nativeAd.getAdChannelType();
                        if (channelType == 17 || channelType == 14 || channelType == 26 || channelType == 27 || channelType == 4 || channelType == 8 || channelType == 22 || channelType == 23 || channelType == 28 || channelType == 30) {
                            nativeAd.registerViewForInteraction(null);
                            received = false;
                        } else {
                            AdEventTracker.reportIsShowEnd(appContext, placementId, false, "42");
                        }

                        SessionCounter.setCount(appContext, SessionCounter.getCount(appContext) + 1);
                        return;
                    }

                    if (loadedPending) {
                        // A held native ad is shown while the video is still loading or after it
                        // timed out, without advancing the count. An unsupported type reports "42"
                        // and falls through to the slot checks.
                        if (timedOut || !loadFinished) {
                            int type = nativeAd.getAdChannelType();
                            if (type == 17 || type == 14 || type == 26 || type == 27 || type == 4 || type == 8 || type == 22 || type == 23 || type == 28 || type == 30) {
                                loadedPending = false;
                                RatingReporter.reset(appContext);
                                nativeAd.registerViewForInteraction(null);
                                return;
                            } else {
                                AdEventTracker.reportIsShowEnd(appContext, placementId, false, "42");
                            }
                        }
                    }

                    String adType = currentAdType();
                    // Playing the video advances the count so the next load moves to the next
                    // slot.
                    if (adType.endsWith("v") && video != null && video.isCarpPlayable()) {
                        RatingReporter.recordShow(appContext, adType);
                        video.playCarp(appContext, adType);
                        AdEventTracker.reportIsShowEnd(appContext, placementId, true, "36");
                        SessionCounter.setCount(appContext, SessionCounter.getCount(appContext) + 1);
                        return;
                    }

                    if (adType.endsWith("i")) {
                        if (cachedNative != null) {
                            cachedNative.registerViewForInteraction(null);
                            cachedNative = null;
                            SessionCounter.setCount(appContext, SessionCounter.getCount(appContext) + 1);
                            return;
                        }
                        // An "i" slot with nothing queued reports "45". Because "i" is not "n", it
                        // also falls through to "43" and the promo or failure below.
                        AdEventTracker.reportIsShowEnd(appContext, placementId, false, "45");
                    }
                    // An "n" slot shows nothing but still fires onPresent() and onDismissed(),
                    // then advances the count.
                    if (adType.equalsIgnoreCase("n")) {
                        if (listener != null) {
                            listener.onPresent();
                            listener.onDismissed();
                        }
                        AdEventTracker.reportIsShowEnd(appContext, placementId, false, "44");
                        SessionCounter.setCount(appContext, SessionCounter.getCount(appContext) + 1);
                        return;
                    }
                    AdEventTracker.reportIsShowEnd(appContext, placementId, false, "43");
                    // The promo stands in only once per load and only while still allowed.
                    // Otherwise the listener gets 1001.
                    if (promoInterstitial != null && promoInterstitial.isReadyToShow() && !promoShown && shouldUsePromo()) {
                        promoInterstitial.show();
                        promoShown = true;
                    } else {
                        if (listener != null) {
                            listener.onFail(1001);
                        }
                    }
                    return;
                }

                // Without rotation, channels outside 4, 8, 22 and 23 are shown directly when they
                // are among the supported types, and report "42" otherwise.
                if (nativeAd.getDuData() != null && !nativeAd.hasShown()) {
                    int channelType = nativeAd.getAdChannelType();
                    if (channelType != 4 && channelType != 8 && channelType != 23 && channelType != 22) {
                        if (channelType == 17 || channelType == 14 ||
                                channelType == 26 || channelType == 27 ||
                                channelType == 4 || channelType == 8 || channelType == 22 || channelType == 23 || channelType == 28 || channelType == 30) {
                            nativeAd.registerViewForInteraction(null);
                            return;
                        }
                        AdEventTracker.reportIsShowEnd(appContext, placementId, false, "42");
                        return;
                    }
                    // Channels 4, 8, 22 and 23 open InterstitialAlmondActivity only after a
                    // successful load reported them as received. The ad is stored in the shared
                    // cache under the placement id, which is also passed as the "pid" extra.
                    if ((channelType == 17 || channelType == 14 ||
                            channelType == 26 || channelType == 27 ||
                            channelType == 4 || channelType == 8 || channelType == 22 || channelType == 23 || channelType == 28 || channelType == 30) && received) {
                        NativeCache cache = NativeCache.getInstance();
                        Native nativeData = nativeAd.getDuData();
                        synchronized (NativeCache.class) {
                            cache.ads.put(placementId, nativeData);
                        }
                        Intent intent = new Intent(appContext, InterstitialAlmondActivity.class);
                        intent.putExtra("pid", placementId);
                        intent.putExtra("type", ShowType.SCREEN);
                        intent.putExtra("CTAArea", ctaArea);
                        intent.putExtra("orientation", Orientation.AUTO);
                        // Needed because the activity is started from the application context
                        // rather than from an activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            appContext.startActivity(intent);
                            AdEventTracker.reportIsShowEnd(appContext, placementId, true, "37");
                            if (listener != null) {
                                listener.onPresent();
                            }
                            // The listener reaches the activity through a static field, so the
                            // last show() to succeed sets it.
                            InterstitialAlmondActivity.listener = listener;
                        } catch (Exception e) {
                            // A failed start reports "46" and error 2001.
                            AdEventTracker.reportIsShowEnd(appContext, placementId, false, "46");
                            if (listener != null) {
                                listener.onFail(2001);
                            }
                        }
                        // Cleared whether or not the activity started, so a second show() needs a
                        // new load.
                        received = false;
                        return;
                    }
                    AdEventTracker.reportIsShowEnd(appContext, placementId, false, "42");
                    return;
                }
                // No unshown native ad reports "41" and then tries the promo once, failing with
                // 1001 otherwise.
                AdEventTracker.reportIsShowEnd(appContext, placementId, false, "41");
                if (promoInterstitial != null && promoInterstitial.isReadyToShow() && !promoShown && shouldUsePromo()) {
                    promoInterstitial.show();
                    promoShown = true;
                } else {
                    if (listener != null) {
                        listener.onFail(1001);
                    }
                }
            }
        });
    }

    public enum ShowType {
        NORMAL, SCREEN;
    }

    public enum Orientation {
        AUTO, PORTRAIT, LANDSCAPE
    }

    /**
     * Set through setCTAArea() and passed to the activity as the "CTAArea" extra, which is null if
     * never set.
     */
    public enum CtaAreaMode {
        DEFAULT, SELECTED, STRICT;
    }
}

/*
 * Shows an IxroZoNative ad for one placement as an interstitial and reports its lifecycle to an
 * IxroZoInterstitialListener. After load(), nativeListener.onAdLoaded branches on AdData.adType.
 * Type 44 inline markup goes to an AdLoader, whose eventCallback marks the ad ready. Type 45 URL
 * ads get an HtmlAdState, and any other result is reported as received at once. show() and
 * isReadyToShow() branch the same way: type 44 depends on a timed cache window, type 45 on
 * HtmlAdState, and others launch IxroZoInterstitialActivity. Present, dismiss and click broadcasts
 * for the placement are received from the constructor until destroy().
 */
package com.ixrozo;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.ixrozo.interstitial.htmlInterstitial.IxroZoHtmlIsActivity;
import com.ixrozo.strategy.Native;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

public class IxroZoInterstitial {
    private static final String logTag = IxroZoInterstitial.class.getSimpleName();
    private Context context;
    private int placementId;
    private Type adType;
    private Map<String, Object> extras = new HashMap<String, Object>();
    private Map<String, String> headers = new HashMap<String, String>();
    private CTAArea ctaArea;
    private Orientation orientation;
    private IxroZoNative nativeAd;
    private IxroZoInterstitialListener listener;
    /**
     * Debounce timestamp shared by nativeListener.onClick and eventCallback.onAdDismissed, so a
     * click within 50 ms of a dismissal is also dropped.
     */
    private long lastEventTime;
    /**
     * Used only by eventCallback.onAdShown, so present events are debounced apart from clicks and
     * dismissals.
     */
    private long lastPresentTime;
    private AdController adLoader;
    /**
     * Key into shownById and readyById, taken from AdData.adId when an inline (type 44) ad loads.
     */
    private long currentAdId;
    /**
     * Per-ad flags for inline ads; entries start false when the ad loads, and eventCallback only
     * notifies while the shown flag is still false.
     */
    private Map<Long, Boolean> shownById = new HashMap<Long, Boolean>();
    private Map<Long, Boolean> readyById = new HashMap<Long, Boolean>();
    /**
     * Set true once AdLoader reports a load; together with lastLoadTime and cacheTimeoutMs it
     * decides isCacheValid.
     */
    private boolean loadPending = false;
    /**
     * Default window of one hour (3,600,000 ms), replaced per inline ad from its cacheDuration.
     */
    private long cacheTimeoutMs = 60 * 60 * 1000L;
    private long lastLoadTime = 0;

    /**
     * Created only for URL-based (type 45) ads; show() clears its available flag.
     */
    private HtmlAdState htmlAdState;

    /**
     * Forwards a broadcast only if its adid extra matches the current source id and the source is
     * a ChannelNative whose info.logId equals the logid extra, so events for other ads on the same
     * placement never reach the listener.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Native nat = nativeAd.getRealSource();
            if (listener != null && nativeAd != null && nat != null) {
                String action = intent.getAction();
                String logId = intent.getStringExtra("logid");
                String targetId = intent.getStringExtra("adid");
                // Action names are built per placement with forPlacement, so each instance matches
                // only its own placement's broadcasts.
                if (TextUtils.equals(action, BroadcastAction.INTERSTITIAL_AD_PRESENT.forPlacement(placementId))) {
                    if (TextUtils.equals(targetId, nat.getId())) {
                        if (nat instanceof ChannelNative && TextUtils.equals(logId, ((ChannelNative) nat).info.logId)) {
                            listener.onAdPresent();
                        }
                    }
                } else if (TextUtils.equals(action, BroadcastAction.INTERSTITIAL_AD_DISMISSED.forPlacement(placementId))) {
                    if (TextUtils.equals(targetId, nat.getId())) {
                        if (nat instanceof ChannelNative && TextUtils.equals(logId, ((ChannelNative) nat).info.logId)) {
                            listener.onAdDismissed();
                        }
                    }
                } else if (TextUtils.equals(action, BroadcastAction.INTERSTITIAL_AD_CLICKED.forPlacement(placementId))) {
                    if (TextUtils.equals(targetId, nat.getId())) {
                        if (nat instanceof ChannelNative && TextUtils.equals(logId, ((ChannelNative) nat).info.logId)) {
                            listener.onAdClicked();
                        }
                    }
                }
            }
        }

    };

    private IxroZoListener nativeListener = new IxroZoListener() {

        @Override
        public void onError(IxroZoNative ad, IxroZoError error) {
            if (listener != null) {
                listener.onAdFail(error.getErrorCode());
            }
        }

        @Override
        public void onAdLoaded(IxroZoNative ad) {
            Native natSource = ad.getRealSource();
            Object data = natSource.getRealData();

            if (data instanceof AdData) {
                AdData adData = (AdData) data;
                String htmlBody = adData.mraidMarkup;
                int adType = adData.adType;
                // inline HTML ad
                if (!TextUtils.isEmpty(htmlBody) && adType == 44) {
                    Map<String, String> header = IxroZoInterstitial.this.headers;
                    int refreshInterval = adData.refreshIntervalSec;
                    // cacheDuration is treated as seconds, e.g. 600 becomes 600,000 ms.
                    IxroZoInterstitial.this.cacheTimeoutMs = adData.cacheDuration * 1000;
                    // A zero duration means the one-hour default; the floor check below then
                    // leaves it unchanged.
                    if (IxroZoInterstitial.this.cacheTimeoutMs == 0)
                        IxroZoInterstitial.this.cacheTimeoutMs = 60 * 60 * 1000L;
                    // Anything up to five minutes is raised to 300,000 ms, e.g. 120 s gives
                    // 120,000, which becomes 300,000.
                    if (IxroZoInterstitial.this.cacheTimeoutMs <= 5 * 60 * 1000)
                        IxroZoInterstitial.this.cacheTimeoutMs = 5 * 60 * 1000L;
                    if (refreshInterval > 0) {
                        SdkUtils.saveRefreshInterval(context, refreshInterval);
                    }

                    // The markup travels to AdLoader inside the instance's own headers map, so the
                    // entry stays there and is overwritten on the next inline load.
                    header.put("Html-Response-Body", adData.mraidMarkup);
                    extras.put("broadcastIdentifier", 157L);
                    IxroZoInterstitial.this.currentAdId = adData.adId;
                    // Both flags start false so that eventCallback.onAdLoaded finds an unshown
                    // entry and notifies the listener.
                    shownById.put(currentAdId, false);
                    readyById.put(currentAdId, false);
                    IxroZoInterstitial.this.adLoader = new AdLoader();
                    // Returns without notifying; the listener hears onAdReceive only when AdLoader
                    // calls back through eventCallback.
                    IxroZoInterstitial.this.adLoader.start(context, eventCallback, extras, header, adData);
                    return;
                } else if (!TextUtils.isEmpty(adData.contentUrl) && adType == 45) {
                    // HTML ad loaded from a URL
                    htmlAdState = new HtmlAdState(adData.cacheDuration);
                    // URL ads are reported received at once; whether they can be shown is decided
                    // later by isHtmlReady.
                    IxroZoInterstitial.this.notifyAdReceived();
                    return;
                }
            }
            IxroZoInterstitial.this.notifyAdReceived();
        }

        @Override
        public void onClick(IxroZoNative ad) {
            // Clicks closer than 50 ms are collapsed, e.g. two clicks 30 ms apart produce one
            // onAdClicked.
            long curTime = System.currentTimeMillis();
            if ((curTime - lastEventTime) > 50) {
                if (listener != null) {
                    listener.onAdClicked();
                }
                lastEventTime = curTime;
            }
        }
    };

    private AdEvents.AdEventListener eventCallback = new AdEvents.AdEventListener() {
        @Override
        public void onAdLoaded() {
            if (readyById == null || shownById == null) {
                return;
            }
            // Starts the cache window: isCacheValid stays true for cacheTimeoutMs after this
            // moment.
            loadPending = true;
            lastLoadTime = System.currentTimeMillis();
            // If onLoadCheck has already set the shown flag, the load is still recorded in
            // loadPending but the listener is not notified.
            if (shownById.containsKey(currentAdId) && !shownById.get(currentAdId)) {
                readyById.put(currentAdId, true);
                shownById.put(currentAdId, false);
                IxroZoInterstitial.this.notifyAdReceived();
            }
        }

        @Override
        public void onLoadCheck() {
            if (readyById == null || shownById == null) {
                return;
            }
            if (shownById != null && shownById.containsKey(currentAdId) && !shownById.get(currentAdId)) {
                shownById.put(currentAdId, true);
            }
            Boolean loadResult = readyById.get(currentAdId);
            if (loadResult == null) {
                loadResult = false;
            }
            // Three outcomes: ready via the current title, ready via a cached ad, or failure; if
            // the ad is already ready nothing happens.
            if (nativeAd.isHasCached() && readyById.containsKey(currentAdId) && !loadResult) {
                if (!TextUtils.isEmpty(nativeAd.getTitle())) {
                    readyById.put(currentAdId, true);
                    IxroZoInterstitial.this.notifyAdReceived();
                } else {
                    // On success the cached ad replaces nativeAd, so later show and isReadyToShow
                    // calls read from it.
                    IxroZoNative cacheAd = findCachedAd(nativeAd);
                    if (cacheAd != null && !TextUtils.isEmpty(cacheAd.getTitle())) {
                        nativeAd = cacheAd;
                        readyById.put(currentAdId, true);
                        IxroZoInterstitial.this.notifyAdReceived();
                    } else {
                        // Clearing loadPending makes isCacheValid false, so the next load()
                        // fetches again instead of reusing.
                        loadPending = false;
                        if (listener != null) {
                            listener.onAdFail(1001);
                        }
                    }
                }
            } else if (!nativeAd.isHasCached() && !loadResult) {
                loadPending = false;
                if (listener != null) {
                    listener.onAdFail(1001);
                }
            }
        }

        @Override
        public void onAdShown() {
            long curTime = System.currentTimeMillis();
            if ((curTime - lastPresentTime) > 50 && listener != null) {
                listener.onAdPresent();
                lastPresentTime = curTime;
            }
        }

        @Override
        public void onAdClicked() {
            // Unlike nativeListener.onClick, clicks reported by AdLoader are not debounced.
            if (listener != null) {
                listener.onAdClicked();
            }
        }

        @Override
        public void onAdDismissed() {
            long curTime = System.currentTimeMillis();
            if ((curTime - lastEventTime) > 50) {
                if (listener != null) {
                    listener.onAdDismissed();
                }
                lastEventTime = curTime;
            }
        }
    };

    /**
     * Shorter constructors default to slot 1 and Type.NORMAL.
     */
    public IxroZoInterstitial(Context context, int pid) {
        this(context, pid, Type.NORMAL);
    }

    public IxroZoInterstitial(Context context, int pid, Type adType) {
        this(context, pid, 1, adType);
    }

    public IxroZoInterstitial(Context context, int pid, int slot) {
        this(context, pid, slot, Type.NORMAL);
    }

    public IxroZoInterstitial(Context context, int pid, int slot, Type adType) {
        this.context = context;
        this.placementId = pid;
        this.adType = adType;
        // SCREEN ads use the "interstitial_screen" key; every other type uses "interstitial".
        String key = this.adType == Type.SCREEN ? "interstitial_screen" : "interstitial";
        nativeAd = new IxroZoNative(context, pid, slot, key);
        nativeAd.setMobulaAdListener(nativeListener);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastAction.INTERSTITIAL_AD_CLICKED.forPlacement(placementId));
        filter.addAction(BroadcastAction.INTERSTITIAL_AD_PRESENT.forPlacement(placementId));
        filter.addAction(BroadcastAction.INTERSTITIAL_AD_DISMISSED.forPlacement(placementId));
        // The receiver stays registered until destroy() unregisters it.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this.actionReceiver, filter);
    }

    private void notifyAdReceived() {
        if (listener != null) {
            listener.onAdReceive();
        }
    }

    public void setInterstitialListener(IxroZoInterstitialListener listener) {
        this.listener = listener;
    }

    /**
     * Only inline ads set loadPending, so only they can be re-reported as received without a new
     * fetch while still inside their window.
     */
    public void load() {
        if (isCacheValid()) {
            notifyAdReceived();
            return;
        }
        nativeAd.load();
    }

    public void fill() {
        nativeAd.fill();
    }

    @Deprecated
    public void close() {
    }

    /**
     * Returns without any callback after destroy() has cleared context, or when the device is
     * offline.
     */
    public void show() {
        if (context == null)
            return;
        if (!DeviceUtils.isNetworkConnected(context)) {
            // record a "no network" behavior event
            if (context != null && 3 <= SdkUtils.getReportLevel(context)) {
                EventLogger reporter = EventLogger.getInstance(context);
                try {
                    JSONStringer stringer = new JSONStringer().object().key("key").value("ne").key("sid").value(placementId)
                            .key("ts").value(System.currentTimeMillis());
                    stringer.endObject();
                    reporter.logEvent("behavior", stringer.toString(), 1);
                } catch (JSONException e) {
                    // event is skipped
                }
            }
            return;
        }
        Native nat = nativeAd.getRealSource();
        if (nat != null) {
            Object data = nat.getRealData();
            if (data instanceof AdData) {
                AdData adData = (AdData) data;
                int adType = adData.adType;
                if (adType == 44) {
                    // An inline ad must have been loaded into shownById before it can be shown.
                    if (shownById == null || !shownById.containsKey(currentAdId))
                        return;
                    if (!isCacheValid()) {
                        return;
                    }
                    if (adLoader != null) {
                        // Clearing loadPending before showing means the same inline ad fails
                        // isCacheValid afterwards and needs a new load.
                        loadPending = false;
                        adLoader.show();
                    }
                    // Setting the shown flag stops a late onAdLoaded for the same id from
                    // notifying again.
                    shownById.put(currentAdId, true);
                    if (shownById.get(currentAdId))
                        return;
                } else if (adType == 45) {
                    if (!isHtmlReady()) {
                        return;
                    }
                    if (htmlAdState != null) {
                        // Clearing available before launching makes isHtmlReady false, so repeated
                        // show calls do nothing until a new URL ad loads.
                        htmlAdState.available = false;
                        IxroZoHtmlIsActivity.start(context, placementId, nativeAd);
                    }
                    return;
                } else if (hasAvailableSource()) {
                    // The intent carries only the placement id and settings; the source itself is
                    // handed over through InterstitialCache under that id, and destroy() removes
                    // it.
                    InterstitialCache.getInstance().put(placementId, nativeAd.getRealSource());
                    Intent intent = new Intent(context, IxroZoInterstitialActivity.class);
                    intent.putExtra("pid", placementId);
                    intent.putExtra("type", this.adType);
                    intent.putExtra("CTAArea", ctaArea);
                    intent.putExtra("orientation", orientation);
                    // Needed because context may be a non-Activity context, from which Android
                    // requires a new task to start an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Logger.warn(logTag, "IxroZoInterstitialActivity not found, check your proguard file!");
                    }
                }
            }
        }

    }

    /**
     * Mirrors show(): inline ads use the cache window, URL ads use HtmlAdState, and any other
     * result, or a source without AdData, needs an unshown valid source.
     */
    public boolean isReadyToShow() {
        Native nat = nativeAd.getRealSource();
        if (nat != null) {
            Object data = nat.getRealData();
            if (data instanceof AdData) {
                AdData adData = (AdData) data;
                int adType = adData.adType;
                if (adType == 44) {
                    return isCacheValid();
                } else if (adType == 45) {
                    return isHtmlReady();
                }
            }
        }

        return hasAvailableSource();
    }

    private boolean hasAvailableSource() {
        Native nat = nativeAd.getRealSource();
        return nat != null && !nat.hasShown() && nat.isValid();
    }

    @Deprecated
    public void destory() {
        destroy();
    }

    /**
     * After this, show() returns early because context is null, and the cache window is reset to
     * its defaults.
     */
    public void destroy() {
        nativeAd.destroy();
        InterstitialCache cache = InterstitialCache.getInstance();
        // Only this placement's source is removed, under the class lock; other instances keep theirs.
        synchronized (InterstitialCache.class) {
            cache.sources.remove(placementId);
        }
        if (context != null) {
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(actionReceiver);
            } catch (Exception e) {
                // Ignore
            }
        }
        context = null;

        shownById.clear();
        readyById.clear();
        loadPending = false;
        cacheTimeoutMs = 60 * 60 * 1000L;
        lastLoadTime = 0;
    }

    public void setCTAArea(CTAArea ctaArea) {
        this.ctaArea = ctaArea;
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    /**
     * Returns nativeAd's cached ad when it has a non-empty title, and null when the argument
     * reports no cache or getCacheAd returns null.
     */
    private IxroZoNative findCachedAd(IxroZoNative nat) {
        if (nat.isHasCached()) {
            IxroZoNative cacheAd = nativeAd.getCacheAd();
            if (cacheAd != null) {
                if (!TextUtils.isEmpty(cacheAd.getTitle())) {
                    return cacheAd;
                } else {
                    return findCachedAd(nat);
                }
            }
        }
        return null;
    }

    /**
     * Example: loaded at time T with a 300,000 ms window, it is valid at T+299,000 and invalid at
     * T+301,000; it is also invalid whenever loadPending is false.
     */
    private boolean isCacheValid() {
        final long now = System.currentTimeMillis();
        return loadPending && (now - lastLoadTime) <= cacheTimeoutMs;
    }

    private boolean isHtmlReady() {
        return htmlAdState != null && htmlAdState.isReady() && htmlAdState.available;
    }

    /**
     * Selects the configuration key in the constructor and is passed to the activity as the "type"
     * extra.
     */
    public enum Type {
        NORMAL, SCREEN
    }

    /**
     * Only forwarded to the activity as the "CTAArea" extra; no code here reads it.
     */
    public enum CTAArea {
        DEFAULT, SELECTED, STRICT
    }

    /**
     * Only forwarded to the activity as the "orientation" extra.
     */
    public enum Orientation {
        AUTO, PORTRAIT, LANDSCAPE
    }

}

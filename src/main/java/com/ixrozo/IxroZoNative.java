/*
 * request builds the ad URL from pid, slot and key, fetches it on a new thread and posts the
 * answer to onAnswer on the main thread. onAnswer may save a level preference; for load it makes
 * the first ad the source and tells the listener, and the remaining ads are appended to cache.
 * fill only grows the cache and reports nothing. getCacheAd hands cached ads out as new instances
 * sharing the same list, so taking an ad through any of them removes it for all.
 */
package com.ixrozo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads ads for a placement from the ixrozo ad server. The first ad of an answer becomes the real
 * source, the others are kept as the cache that getCacheAd hands out.
 */
public class IxroZoNative {
    private final Context context;
    private final int pid;
    private final int slot;
    /**
     * "banner" unless the four-argument constructor is used.
     */
    private final String key;
    /**
     * Answers are posted here, so onAnswer, the listener callbacks and the cache changes happen on
     * the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private IxroZoListener listener;
    private IxroZoClickCallback clickCallback;
    private ChannelNative source;
    /**
     * Can be the same list object as in instances created by getCacheAd.
     */
    private List<AdData> cache = new ArrayList<>();

    public IxroZoNative(Context context, int pid, int slot) {
        this(context, pid, slot, "banner");
    }

    public IxroZoNative(Context context, int pid, int slot, String key) {
        this.context = context.getApplicationContext();
        this.pid = pid;
        this.slot = slot;
        this.key = key;
    }

    public void setMobulaAdListener(IxroZoListener listener) {
        this.listener = listener;
    }

    public void setProcessClickCallback(IxroZoClickCallback clickCallback) {
        this.clickCallback = clickCallback;
    }

    /** Requests ads; the listener gets onAdLoaded or onError on the main thread. */
    public void load() {
        request(true);
    }

    /** Requests ads into the cache only. */
    public void fill() {
        request(false);
    }

    private void request(final boolean load) {
        if (!DeviceUtils.isNetworkConnected(context)) {
            if (load) {
                // Posted rather than called directly, so the listener hears back after load
                // returns, just as with a network answer.
                handler.post(() -> onError(IxroZoError.NETWORK_ERROR));
            }
            return;
        }
        // For example, pid 12 and slot 3 give BASE_URL + "ad?sid=12&slot=3&key=banner".
        final String url = SdkUtils.BASE_URL + "ad?sid=" + pid + "&slot=" + slot + "&key=" + key;
        new Thread(() -> {
            JSONObject answer = null;
            try {
                // Any exception while requesting or parsing leaves answer null, which load reports
                // as NETWORK_ERROR.
                answer = new JSONObject(SdkUtils.request(url, null));
            } catch (Exception e) {
                // no answer
            }
            final JSONObject json = answer;
            handler.post(() -> onAnswer(json, load));
        }).start();
    }

    private void onAnswer(JSONObject json, boolean load) {
        if (json == null) {
            // fill drops failures silently.
            if (load) {
                onError(IxroZoError.NETWORK_ERROR);
            }
            return;
        }
        if (json.has("level")) {
            // The level is saved whenever the answer has one, even if it holds no ads.
            SdkUtils.prefs(context).edit().putInt("level", json.optInt("level")).apply();
        }
        JSONArray ads = json.optJSONArray("ads");
        List<AdData> received = new ArrayList<>();
        // A missing ads array gives an empty list.
        for (int i = 0; ads != null && i < ads.length(); i++) {
            received.add(new AdData(ads.optJSONObject(i)));
        }
        // fill with no ads is not an error; the cache simply stays as it was.
        if (load && received.isEmpty()) {
            onError(IxroZoError.NO_FILL);
            return;
        }
        if (load) {
            // The first ad replaces any earlier source. For example, with three ads the source is
            // the first and the cache grows by two.
            source = new ChannelNative(received.remove(0));
        }
        // Ads accumulate across calls; nothing here removes duplicates or expired entries.
        cache.addAll(received);
        if (load && listener != null) {
            listener.onAdLoaded(this);
        }
    }

    private void onError(IxroZoError error) {
        if (listener != null) {
            listener.onError(this, error);
        }
    }

    public ChannelNative getRealSource() {
        return source;
    }

    public boolean isHasCached() {
        return !cache.isEmpty();
    }

    /** The next cached ad as its own IxroZoNative, sharing this one's listener and cache. */
    public IxroZoNative getCacheAd() {
        if (cache.isEmpty()) {
            return null;
        }
        // The new instance shares the list. For example, with two ads cached, this returns one,
        // and both instances then see a cache of one.
        IxroZoNative ad = new IxroZoNative(context, pid, slot, key);
        // Only the listener is passed on; the click callback is not.
        ad.listener = listener;
        ad.cache = cache;
        ad.source = new ChannelNative(cache.remove(0));
        return ad;
    }

    public String getTitle() {
        return source == null ? null : source.info.title;
    }

    public String getShortDesc() {
        return source == null ? null : source.info.shortDesc;
    }

    public String getIconUrl() {
        return source == null ? null : source.info.iconUrl;
    }

    public String getCallToAction() {
        return source == null ? null : source.info.callToAction;
    }

    /** A click on the view opens the ad and tells the click callback and the listener. */
    public void registerViewForInteraction(View view) {
        // source is read at click time, so after destroy a click does nothing.
        view.setOnClickListener(v -> {
            if (source == null) {
                return;
            }
            if (clickCallback != null) {
                clickCallback.onPreClick();
            }
            source.click(context);
            if (listener != null) {
                listener.onClick(this);
            }
            if (clickCallback != null) {
                clickCallback.onFinish();
            }
        });
    }

    public void destroy() {
        listener = null;
        clickCallback = null;
        // The cache list is not cleared, so instances from getCacheAd keep their shared ads.
        source = null;
    }

    @Deprecated
    public void destory() {
        // Delegates to destroy.
        destroy();
    }
}

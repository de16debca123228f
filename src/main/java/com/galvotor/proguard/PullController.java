/*
 * Walks one slot's source list recursively: pull(i) starts the load for order[i], and its callback
 * either ends the walk or calls pull(i + 1). Only one load is in flight per walk, and the walk
 * ends in a single onPulled, with an ad or with null once the list runs out. A source that has a
 * queue stores its ad there and the walk goes on, so queued ads never end the walk. The order
 * array is taken when pull starts, so a change to priority applies only to the next pull.
 */
package com.galvotor.proguard;

import android.content.Context;

import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.galvotor.PkxNative;
import com.galvotor.entity.Data;
import com.galvotor.entity.FilbertData;
import com.galvotor.entity.strategy.Native;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the ads of one slot, trying its sources in priority order: "download" (the ad server's
 * own ads), "facebook" and "facebook1" (channel type 10). An ad got for an install-slot source ("fbis") is queued for that slot
 * and the walk goes on.
 */
public class PullController {
    public final Map<String, AdQueue<Native>> queues = new HashMap<>();
    /**
     * The source order; the config fetch replaces it through PullRequestController.
     */
    public volatile String[] priority = {"download", "facebook"};
    private final int sid;

    public PullController(int sid) {
        this.sid = sid;
        // Only these five keys have queues. Of them, only fbis can be loaded here; the others
        // reach the failure branch and the walk moves on.
        for (String key : new String[]{"admobis", "alis", "fbis", "isis", "adxis"}) {
            queues.put(key, new AdQueue<Native>());
        }
    }

    public void pull(Context context, PkxNative requester, int size) {
        pull(context, requester, size, priority, 0);
    }

    private void pull(final Context context, final PkxNative requester, final int size, final String[] order, final int i) {
        // Past the last source, the requester gets null.
        if (i == order.length) {
            requester.onPulled(null);
            return;
        }
        final String source = order[i];
        ResultCallback<NativeAdData> callback = new ResultCallback<NativeAdData>() {
            @Override
            public void onSuccess(int sid, NativeAdData ad) {
                // Queued ads get this requester as owner too; NativeAdData.tell then wraps them
                // because the requester holds a different ad.
                ad.owner = requester;
                AdQueue<Native> queue = queues.get(source);
                if (queue == null) {
                    requester.onPulled(ad);
                } else {
                    queue.add(ad);
                    // With order {"download", "fbis", "facebook"}: download fails, fbis loads and
                    // is queued, then facebook loads and is handed to the requester.
                    pull(context, requester, size, order, i + 1);
                }
            }

            @Override
            public void onFailure(int sid) {
                pull(context, requester, size, order, i + 1);
            }
        };
        if ("download".equals(source)) {
            loadOwn(context, size, callback);
        } else if ("facebook".equals(source) || "fbis".equals(source)) {
            // fbis loads through the same placement as facebook, with channel type 2 and
            // sourceType "facebook"; facebook1 keeps its own name and channel type 10.
            loadFacebook(context, "facebook", 2, callback);
        } else if ("facebook1".equals(source)) {
            loadFacebook(context, source, 10, callback);
        } else {
            // Unknown names count as a failed load so that the walk moves on.
            callback.onFailure(sid);
        }
    }

    /**
     * The first ad of the ad server's list for this slot: {"list": [{Data fields}, ...]}.
     */
    private void loadOwn(final Context context, int size, final ResultCallback<NativeAdData> callback) {
        List<RequestParam> params = new ArrayList<>();
        params.add(new RequestParam("sid", String.valueOf(sid)));
        params.add(new RequestParam("size", String.valueOf(size)));
        // The common params go after sid and size, so the query starts with sid=...&size=....
        params.addAll(CommonParams.build(context, PidConfig.getInstance(context).getDeviceId()));
        try {
            // getAdsUrl always ends in "/", so the path can be added directly.
            URL url = new URL(UrlConfig.getAdsUrl() + "nova/ad/list?" + ParamEncoder.encode(params));
            HttpFetcher.fetch(url, new HttpFetcher.Callback() {
                @Override
                public void onFailure(int errorCode) {
                    callback.onFailure(sid);
                }

                @Override
                public void onResponse(int statusCode, Object content) {
                    JSONObject body = ((HttpFetcher.Response) content).body;
                    JSONArray list = body == null ? null : body.optJSONArray("list");
                    JSONObject first = list == null ? null : list.optJSONObject(0);
                    // A missing body, a missing or empty list, or a first entry that is not an
                    // object all count as failure. Only the first entry is used, even when size
                    // asks for more.
                    if (first == null) {
                        callback.onFailure(sid);
                        return;
                    }
                    Data data = new Data(first);
                    // The slot id comes from this controller, not from the response.
                    data.sid = sid;
                    // Channel type 4, with the Data as its own real data, so NativeAdData treats
                    // it as an ad server ad.
                    callback.onSuccess(sid, new NativeAdData(context, data, 4, data));
                }
            }, 0);
        } catch (MalformedURLException e) {
            callback.onFailure(sid);
        }
    }

    private void loadFacebook(final Context context, final String sourceType, final int channelType,
                              final ResultCallback<NativeAdData> callback) {
        // The placement is the slot's fb entry from PidConfig.
        final NativeAd ad = new NativeAd(context, PidConfig.getInstance(context).getFbId(sid));
        ad.setAdListener(new NativeAdListener() {
            @Override
            public void onAdLoaded(NativeAd loaded) {
                try {
                    JSONObject json = new JSONObject().put("sid", sid).put("sourceType", sourceType)
                            .put("facebookId", loaded.getPlacementId());
                    // NativeAdData's constructor sets itself as the ad's listener, replacing this
                    // one, so later clicks and impressions reach it. A JSONException counts as a
                    // failed load, so the walk still moves on.
                    callback.onSuccess(sid, new NativeAdData(context, new FilbertData(json), channelType, loaded));
                } catch (JSONException e) {
                    callback.onFailure(sid);
                }
            }

            @Override
            public void onError(NativeAd failed, String message) {
                callback.onFailure(sid);
            }

            @Override
            public void onAdClicked(NativeAd clicked) {
            }

            @Override
            public void onLoggingImpression(NativeAd shown) {
            }
        });
        // Starts the load asynchronously; the result arrives at the listener above.
        ad.loadAd();
    }
}

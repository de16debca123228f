/*
 * Wraps one loaded ad behind the Native interface and routes its display, click and dismiss events
 * both to reporting and to the owner's PkxListener. prepare must run before getAdTitle or
 * getAdCallToAction, which return null until then. A Facebook ad reports through the callbacks it
 * gets from the constructor (onLoggingImpression, onAdClicked); an ad server ad reports when its
 * view is registered and clicked. PullController sets owner once the ad is loaded; with no owner
 * or no listener, events are still reported but nobody is told.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.galvotor.InterstitialAlmondActivity;
import com.galvotor.PkxListener;
import com.galvotor.PkxNative;
import com.galvotor.entity.Data;
import com.galvotor.entity.strategy.Native;

/**
 * A loaded ad: an ad server ad (channel type 4, its Data as real data) or a Facebook one (channel
 * type 2 or 10, the Facebook native ad as real data, reported with its FilbertData). Its events go to
 * the listener of the PkxNative that loaded it.
 */
public class NativeAdData implements Native, NativeAdListener {
    public final Data data;
    public PkxNative owner;
    /**
     * Set by reportShow and by the full-screen path; volatile, so a write on one thread is seen by
     * reads on others.
     */
    public volatile boolean shown;
    private final Context context;
    private final int channelType;
    private final Object realData;
    private String title;
    private String callToAction;

    public NativeAdData(Context context, Data data, int channelType, Object realData) {
        this.context = context;
        this.data = data;
        this.channelType = channelType;
        this.realData = realData;
        // This replaces the loader's listener, so the ad's later clicks and impressions come to
        // this object.
        if (realData instanceof NativeAd) {
            ((NativeAd) realData).setAdListener(this);
        }
    }

    @Override
    public int getAdChannelType() {
        return channelType;
    }

    @Override
    public Object getRealData() {
        return realData;
    }

    /**
     * Takes the texts to show from the source's own ad.
     */
    public void prepare() {
        if (realData instanceof NativeAd) {
            title = ((NativeAd) realData).getTitle();
            callToAction = ((NativeAd) realData).getCallToAction();
        } else {
            title = data.title;
            callToAction = data.cta;
        }
    }

    public String getAdTitle() {
        return title;
    }

    public String getAdCallToAction() {
        return callToAction;
    }

    public String getAdIconUrl() {
        return data.icon;
    }

    public String getAdCoverImageUrl() {
        return data.image;
    }

    @Override
    public void registerViewForInteraction(View view) {
        // A null view means show it full screen: the ad is parked in NativeCache under its sid and
        // InterstitialAlmondActivity is started with that sid as pid. The new-task flag lets a
        // non-activity context start it. Only shown is set here; no show is reported.
        if (view == null) {
            synchronized (NativeCache.class) {
                NativeCache.getInstance().ads.put(data.sid, this);
            }
            Intent intent = new Intent(context, InterstitialAlmondActivity.class);
            intent.putExtra("pid", data.sid);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            shown = true;
        } else if (realData instanceof NativeAd) {
            ((NativeAd) realData).registerViewForInteraction(view);
        } else {
            // An ad server ad counts as shown as soon as its view is registered, and taps on the
            // view go through click().
            view.setOnClickListener(v -> click());
            reportShow();
        }
        // Every path tells the listener onDisplayed, a Facebook ad even before it logs its
        // impression.
        tell(1);
    }

    public void reportShow() {
        shown = true;
        AdClickInfo info = new AdClickInfo(data);
        if (realData instanceof NativeAd) {
            AdEventTracker.reportFacebookShow(context, info);
        } else {
            AdEventTracker.reportShowRecord(context, info);
        }
    }

    /**
     * Reports the click; an ad server ad's target is opened here, a Facebook ad opens its own.
     */
    public void click() {
        // A Facebook ad only reports the click; an ad server ad hands the click to
        // ClickResultHandler.
        AdClickInfo info = new AdClickInfo(data);
        if (realData instanceof NativeAd) {
            AdEventTracker.reportFacebookTctc(context, info);
        } else {
            new ClickResultHandler(context).handleResult(info, true);
        }
        tell(2);
    }

    public void dismissed() {
        tell(3);
    }

    /**
     * event 1 means displayed, 2 means clicked, and any other value means dismissed.
     */
    private void tell(int event) {
        PkxListener listener = owner == null ? null : owner.getPkxCarpListener();
        if (listener == null) {
            return;
        }
        // An ad taken from a queue is not the owner's own: the listener gets a PkxNative holding it.
        PkxNative ad = owner;
        // For example, an ad queued under fbis keeps the requester as owner while the requester
        // holds a different ad, so the listener gets a new PkxNative for data.sid that is given
        // this ad through onPulled.
        if (owner.getDuData() != this) {
            ad = new PkxNative(context, data.sid, 1);
            ad.onPulled(this);
        }
        if (event == 1) {
            listener.onDisplayed(ad);
        } else if (event == 2) {
            listener.onClick(ad);
        } else {
            listener.onDismissed(ad);
        }
    }

    /**
     * Load and error results arrive before this object exists, at the loader's own listener, so
     * these two do nothing.
     */
    @Override
    public void onAdLoaded(NativeAd ad) {
    }

    @Override
    public void onError(NativeAd ad, String message) {
    }

    @Override
    public void onAdClicked(NativeAd ad) {
        click();
    }

    @Override
    public void onLoggingImpression(NativeAd ad) {
        reportShow();
    }
}

/*
 * Wraps one AdData as a Native source. Its id is the adId as text, it counts as valid only with a
 * title, its shown flag is set by the interstitial activity, and click launches clickUrl in an
 * external app.
 */
package com.ixrozo;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.ixrozo.strategy.Native;

/** The source of one ad from the ixrozo ad server. */
public class ChannelNative implements Native {
    public final AdData info;
    /**
     * Package-private, so IxroZoInterstitialActivity can mark the ad as shown.
     */
    boolean shown;

    public ChannelNative(AdData info) {
        this.info = info;
    }

    @Override
    public String getId() {
        return String.valueOf(info.adId);
    }

    @Override
    public Object getRealData() {
        return info;
    }

    @Override
    public boolean hasShown() {
        return shown;
    }

    @Override
    public boolean isValid() {
        // An empty title makes the ad invalid whatever else it holds.
        return !TextUtils.isEmpty(info.title);
    }

    /** Opens the ad's click url. */
    void click(Context context) {
        if (TextUtils.isEmpty(info.clickUrl)) {
            return;
        }
        try {
            // FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context, such as the
            // application context IxroZoNative passes.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.clickUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // no app opens it
        }
    }
}

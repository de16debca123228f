/*
 * Builds action strings for each placement and sends them as local broadcasts. The activities that
 * send and the AdLoader that receives both use forPlacement, so the names agree.
 */
package com.ixrozo;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/** Local broadcasts of the interstitial activities, one action per placement (or broadcast id). */
public enum BroadcastAction {
    INTERSTITIAL_AD_PRESENT, INTERSTITIAL_AD_CLICKED, INTERSTITIAL_AD_DISMISSED;

    public String forPlacement(long id) {
        // For example, INTERSTITIAL_AD_CLICKED with id 7 gives
        // com.ixrozo.action.INTERSTITIAL_AD_CLICKED.7.
        return "com.ixrozo.action." + name() + "." + id;
    }

    /** Sends this action for the id, with the ad's adid and logid when there is an ad. */
    public void send(Context context, long id, ChannelNative ad) {
        Intent intent = new Intent(forPlacement(id));
        if (ad != null) {
            // adid is sent as a string, since getId returns the numeric adId as text.
            intent.putExtra("adid", ad.getId()).putExtra("logid", ad.info.logId);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}

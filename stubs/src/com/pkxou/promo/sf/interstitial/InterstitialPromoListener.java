/* Stand-in for the promo-ad SDK (outside code, not rebuilt): the events of a promo interstitial. */
package com.pkxou.promo.sf.interstitial;

import com.galvotor.CarpError;
import com.pkxou.promo.sf.stump.Sf;

public interface InterstitialPromoListener {
    void onLoaded(Sf sf);

    void onError(Sf sf, CarpError error);

    void onClicked(Sf sf);

    void onDisplayed(Sf sf);

    void onDismissed(Sf sf);
}

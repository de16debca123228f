/*
 * A common interface over loaded ads from any source, giving channel, raw source object and view
 * binding.
 */
package com.galvotor.entity.strategy;

import android.view.View;

/**
 * One loaded ad of a slot, whatever source it came from.
 */
public interface Native {
    int getAdChannelType();

    /**
     * The source's own ad object: the ad server's Data, or the Facebook native ad.
     */
    Object getRealData();

    /**
     * Reports the show and takes clicks on view. A null view shows the ad full screen.
     */
    void registerViewForInteraction(View view);
}

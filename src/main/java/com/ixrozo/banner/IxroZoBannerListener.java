/*
 * Banner callbacks: one when the ad has loaded, one with an error message.
 */
package com.ixrozo.banner;

public interface IxroZoBannerListener {
    void onAdLoaded();

    void onError(String message);
}

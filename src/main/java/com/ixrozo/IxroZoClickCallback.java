/*
 * Brackets a click: IxroZoNative calls onPreClick before opening the ad and onFinish after
 * notifying its listener.
 */
package com.ixrozo;

/** Told before a click is handled and when its handling ends. */
public interface IxroZoClickCallback {
    void onPreClick();

    void onFinish();
}

/*
 * Single-method callback for a click on a PkxMediaView's media.
 */
package com.galvotor;

/**
 * Told when a touch on a PkxMediaView ends, i.e. a click on its media.
 */
public interface PkxMediaCallBack {
    void onClick();
}

/*
 * What a strategy knows of an ad source: its id, its payload, and its shown and validity flags.
 */
package com.ixrozo.strategy;

/** An ad source: its id, its data, whether it was shown and may still be shown. */
public interface Native {
    String getId();

    Object getRealData();

    boolean hasShown();

    boolean isValid();
}

/*
 * Records how an earlier click on the same ad ended, as an integer type.
 */
package com.galvotor.proguard;

/**
 * How an earlier click on the same ad ended: 0 none, 1 Play Store, 2 browser, 3 error.
 */
final class ClickInfo {
    int type;
}

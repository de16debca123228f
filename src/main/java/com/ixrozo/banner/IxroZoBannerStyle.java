/*
 * The color styles a banner can be given: blue or green.
 */
package com.ixrozo.banner;

public enum IxroZoBannerStyle {
    STYLE_BLUE, STYLE_GREEN
}

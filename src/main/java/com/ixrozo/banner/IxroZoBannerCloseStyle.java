/*
 * The two close-control styles a banner can take: bottom or top.
 */
package com.ixrozo.banner;

public enum IxroZoBannerCloseStyle {
    STYLE_BOTTOM, STYLE_TOP
}

/*
 * ViewPager for banners that is built in code only, having just the Context constructor.
 */
package com.ixrozo.banner;

import android.content.Context;
import android.support.v4.view.ViewPager;

public class BannerViewPager extends ViewPager {
    public BannerViewPager(Context context) {
        super(context);
    }
}

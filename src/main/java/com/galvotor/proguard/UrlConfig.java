/*
 * The static block fills both URLs when the class loads, and reset recomputes them from the
 * current environment. Every read and write is synchronized on the class.
 */
package com.galvotor.proguard;

import com.galvotor.stats.ToolStatsCore;

/**
 * The base URLs of the galvotor servers. Outside "prod" the environment name starts the path.
 */
public final class UrlConfig {
    private static String adsUrl;
    private static String statsUrl;

    static {
        reset();
    }

    public static synchronized void reset() {
        String env = ToolStatsCore.getEnvironment();
        // Env "qa" gives the path "/qa/", placed after each host. A null env gives "/null/", since
        // string concatenation writes null as text.
        String path = "prod".equals(env) ? "/" : "/" + env + "/";
        adsUrl = "https://ads.example" + path;
        statsUrl = "https://stats.example" + path;
    }

    public static synchronized String getAdsUrl() {
        return adsUrl;
    }

    public static synchronized String getStatsUrl() {
        return statsUrl;
    }
}

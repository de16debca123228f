package com.galvotor.proguard;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The device and app params every request carries. */
public class CommonParams {

    /**
     * Builds the request parameters in a fixed order: imei, pkg, vc, os, model, locale. If the
     * package info cannot be read, vc is left out. os is the SDK level as text, and locale is the
     * default locale's string, for example "en_US".
     */
    public static List<RequestParam> build(Context context, String imei) {
        List<RequestParam> params = new ArrayList<>();
        params.add(new RequestParam("imei", imei));
        params.add(new RequestParam("pkg", context.getPackageName()));
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            params.add(new RequestParam("vc", String.valueOf(info.versionCode)));
        } catch (Exception e) {
        }
        params.add(new RequestParam("os", String.valueOf(Build.VERSION.SDK_INT)));
        params.add(new RequestParam("model", Build.MODEL));
        params.add(new RequestParam("locale", Locale.getDefault().toString()));
        return params;
    }
}

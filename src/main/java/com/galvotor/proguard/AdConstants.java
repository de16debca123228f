/*
 * Holds one mutable static string key, native_banner, for shared use.
 */
package com.galvotor.proguard;

public final class AdConstants {
    public static String nativeBanner = "native_banner";
}

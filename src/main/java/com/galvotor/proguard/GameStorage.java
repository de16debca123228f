/*
 * Holds paths for game files and images: two static fields and one instance field. Nothing here
 * sets them, so they are null until assigned.
 */
package com.galvotor.proguard;

/** Where game files and downloaded images go. */
public class GameStorage {
    private static GameStorage instance;
    public static String rootDir;
    public static String imageDir;
    public String downloadDir;

    public static synchronized GameStorage getInstance() {
        if (instance == null) {
            instance = new GameStorage();
        }
        return instance;
    }
}

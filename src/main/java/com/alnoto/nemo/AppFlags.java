/*
 * Holds mutable static switches that the ring-back-tone code reads and writes, and gives that code
 * the application context through AppConfig.
 */
package com.alnoto.nemo;

import android.content.Context;

/**
 * The ring-back-tone code's switches: logging, channel and manager mode.
 */
public class AppFlags {
    public static final int CRBT_MODE_MANAGER = 1;

    public static boolean debugLog = false;
    public static boolean debugLogging = false;
    public static String channel = "nemo";
    public static int crbtMode = 0;
    /**
     * ApiConfig.readConfig overwrites this from the server config's crbt field.
     */
    public static boolean crbtEnabled = true;
    public static boolean crbtRestricted = true;

    public static Context getAppContext() {
        return AppConfig.getContext();
    }
}

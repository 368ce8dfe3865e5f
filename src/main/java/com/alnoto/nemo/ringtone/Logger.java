/*
 * Thin wrappers over android.util.Log: log, d and debug all write at debug level, and e writes at
 * error level, each under the caller's tag.
 */
package com.alnoto.nemo.ringtone;

import android.util.Log;

/**
 * The app's log.
 */
public class Logger {
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}

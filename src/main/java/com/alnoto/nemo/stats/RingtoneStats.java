/*
 * Usage events written only to the log: each call formats its arguments into one debug line
 * through Logger.log under the RingtoneStats tag, and nothing is stored or sent.
 */
package com.alnoto.nemo.stats;

import android.content.Context;

import com.alnoto.nemo.ringtone.Logger;

/**
 * The app's usage statistics: each event goes to the app's log.
 */
public class RingtoneStats {
    private static final String TAG = "RingtoneStats";

    /** A ring was set as the given kind of sound ("ringtone", "alarm", "notification", "contact"). */
    public static void report(Context context, String title, String artist, String type) {
        Logger.log(TAG, "report type=" + type + " title=" + title + " artist=" + artist);
    }

    /** A named event, such as the platform a user shares to. */
    public static void onEvent(Context context, String event, String label, String value, String extra) {
        // Null arguments print as the text null, so a call with a missing label still logs.
        Logger.log(TAG, "event=" + event + " label=" + label + " value=" + value + " extra=" + extra);
    }

    public static void onRingBoxEnabled(Context context, boolean enabled) {
        Logger.log(TAG, "ringbox enabled=" + enabled);
    }
}

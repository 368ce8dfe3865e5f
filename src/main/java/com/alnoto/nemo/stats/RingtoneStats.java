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

    public static void onRingBoxEnabled(Context context, boolean enabled) {
        Logger.log(TAG, "ringbox enabled=" + enabled);
    }
}

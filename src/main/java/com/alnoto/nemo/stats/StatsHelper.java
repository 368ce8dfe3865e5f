/*
 * Writes each event as one info-level log line tagged StatsHelper, showing the event, label and
 * channel; nothing else happens.
 */
package com.alnoto.nemo.stats;

import android.content.Context;
import android.util.Log;

/**
 * The ring-back-tone code's stats hook: records each event in the log.
 */
public class StatsHelper {
    public static void onEvent(Context context, String label, String event, String channel) {
        Log.i("StatsHelper", "event=" + event + " label=" + label + " channel=" + channel);
    }
}

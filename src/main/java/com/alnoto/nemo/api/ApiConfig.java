package com.alnoto.nemo.api;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * The app's settings.
 */
public class ApiConfig {
    // 1 when the device has exactly two SIM slots, 0 otherwise.
    public static int dualSimMode = 0;
    // 1 when the device has two or more SIM slots, 0 otherwise.
    public static int multiSimMode = 0;
    // true when both SIM slots hold a ready SIM.
    public static boolean dualSimEnabled = false;

    /** Reads the SIM slots from the device; the application's start calls it. */
    public static void readSimState(Context context) {
        int slots = 1;
        boolean bothReady = false;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            slots = tm.getPhoneCount();
            bothReady = slots >= 2 && tm.getSimState(0) == TelephonyManager.SIM_STATE_READY
                    && tm.getSimState(1) == TelephonyManager.SIM_STATE_READY;
        }
        dualSimMode = slots == 2 ? 1 : 0;
        multiSimMode = slots >= 2 ? 1 : 0;
        dualSimEnabled = bothReady;
    }
}

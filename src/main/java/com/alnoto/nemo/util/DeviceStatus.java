/*
 * Static checks that read the system on every call and keep no state. They cover the active
 * network, through the app context from AppFlags, and the external storage's mount state and its
 * free space measured against a one-mebibyte floor.
 */
package com.alnoto.nemo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;

import com.alnoto.nemo.AppFlags;

/**
 * Network and SD card state, checked before a ring is downloaded.
 */
public class DeviceStatus {
    /** Less free space than this counts as a full card: a ring would not fit. */
    private static final long MIN_FREE_BYTES = 1024 * 1024;

    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) AppFlags.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the result is null, which counts as disconnected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isSdCardFull() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // The floor is 1,048,576 bytes, so a card with 900 KB free counts as full and one with 2
        // MB free does not.
        return stat.getAvailableBytes() < MIN_FREE_BYTES;
    }
}

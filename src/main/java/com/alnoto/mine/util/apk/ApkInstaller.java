/*
 * Starts an activity that views the file at the given path as an Android package, which the system
 * hands to its package installer.
 */
package com.alnoto.mine.util.apk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Hands a downloaded APK to the system package installer.
 */
public class ApkInstaller {
    public static void installApk(String path, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        // NEW_TASK is needed because callers may pass a non-activity context, such as the
        // receiver's.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

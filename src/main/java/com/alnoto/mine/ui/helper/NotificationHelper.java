/*
 * Registers a broadcast receiver as soon as it is constructed, for the downloaded-to-install
 * action only. Each matching broadcast's DOWNLOAD_PATH extra is passed to ApkInstaller. The
 * receiver holds its helper, and the registration lives on the context passed in; no call here
 * unregisters it.
 */
package com.alnoto.mine.ui.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.alnoto.mine.util.apk.ApkInstaller;

/**
 * The app wall's notification side: listens for finished downloads so that they get installed.
 */
public class NotificationHelper {
    final NotificationReceiver receiver;

    public NotificationHelper(Context context) {
        receiver = new NotificationReceiver(this);
        // AppConfig passes the application itself, so the receiver stays tied to the running
        // process rather than to any screen.
        context.registerReceiver(receiver, new IntentFilter("com.alnoto.mine.appwall.ACTION_DOWNLOADED_TO_INSTALL"));
    }

    public static class NotificationReceiver extends BroadcastReceiver {
        final NotificationHelper helper;

        public NotificationReceiver(NotificationHelper helper) {
            super();
            this.helper = helper;
        }

        public void onReceive(Context context, Intent intent) {
            if(intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                try {
                    // The comparison is by prefix, so an action that starts with this one also
                    // passes.
                    if(!action.startsWith("com.alnoto.mine.appwall.ACTION_DOWNLOADED_TO_INSTALL")) {
                        return;
                    }

                    String downloadPath = intent.getStringExtra("DOWNLOAD_PATH");
                    // A broadcast without a path has nothing to install and is dropped.
                    if(TextUtils.isEmpty(downloadPath)) {
                        return;
                    }

                    ApkInstaller.installApk(downloadPath, context);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

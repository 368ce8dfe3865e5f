package com.alnoto.mine.ui.helper;

import android.content.Context;
import android.content.IntentFilter;

/**
 * The app wall's notification side: listens for finished downloads so that they get installed.
 */
public class NotificationHelper {
    final NotificationHelper$NotificationReceiver receiver;

    public NotificationHelper(Context context) {
        receiver = new NotificationHelper$NotificationReceiver(this);
        context.registerReceiver(receiver, new IntentFilter("com.alnoto.mine.appwall.ACTION_DOWNLOADED_TO_INSTALL"));
    }
}

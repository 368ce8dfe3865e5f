// Stand-in for the app-wall ad service: opening the wall only logs.
package com.alnoto.nemo.sdk;

import android.app.Activity;
import android.util.Log;

public class AppWallLauncher {
    public static void open(Activity activity) {
        Log.i("AppWallLauncher", "app wall opened from " + activity.getClass().getSimpleName());
    }
}

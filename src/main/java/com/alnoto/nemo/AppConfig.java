/*
 * Runs the process-wide setup in onCreate and exposes the application as a static singleton. Other
 * code takes its context and the two lazily opened databases from it. Everything that reads
 * instance relies on onCreate having run, which Android does before the app's activities and
 * receivers start. Setup reads the SIM slots first, then loads the three ringtone type ids before
 * refreshing the default ringtones, then registers the ring box's receivers and the app wall's
 * helper.
 */
package com.alnoto.nemo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.alnoto.mine.ui.helper.NotificationHelper;
import com.alnoto.nemo.api.ApiConfig;
import com.alnoto.nemo.media.RingDatabase;
import com.alnoto.nemo.media.SongDatabase;
import com.alnoto.nemo.ringbox.RingBox;
import com.alnoto.nemo.ringtone.RingtoneUtils;

/**
 * The application: the app-wide context, its databases, and the start of what runs for the whole
 * process (ringtone type ids and cached sounds, the ring box's receivers, the app wall's helper).
 */
public class AppConfig extends Application {
    public static final boolean DEBUG = false;
    // The store the app was published through; the same as AppFlags.channel.
    public static String channel = AppFlags.channel;
    // The plain title bar; false puts the search header in the online tab's bar.
    public static boolean defaultTitleBar = true;

    private static AppConfig instance;

    private SongDatabase database;
    private RingDatabase ringDatabase;

    public static AppConfig getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set before any setup call so that getContext or getInstance used during setup
        // already see this application.
        instance = this;
        ApiConfig.readSimState(this);
        RingtoneUtils.loadRingtoneTypeId();
        RingtoneUtils.loadNotificationTypeId();
        RingtoneUtils.loadSmsTypeId();
        RingtoneUtils.refreshDefaultRingtones();
        RingBox.getInstance(this).registerReceivers();
        // The helper isn't kept here; its receiver stays registered with the application and holds
        // on to it.
        new NotificationHelper(this);
    }

    public static float dipToPx(float dip) {
        // Multiplies by the screen's density factor: for example, 8 dip at density 2.0 gives 16
        // px. It needs onCreate to have run.
        return dip * instance.getResources().getDisplayMetrics().density;
    }

    /** Gives a screen's content the app's plain background. */
    public static void setupContentView(Activity activity, View content) {
        content.setBackgroundColor(Color.WHITE);
    }

    /** The local songs: the song table, reloaded from the media store. */
    public SongDatabase getMusicManager() {
        return getDatabase();
    }

    /**
     * Synchronized so that two threads asking at once share a single SongDatabase, created on
     * first use. getRingDatabase works the same way.
     */
    public synchronized SongDatabase getDatabase() {
        if (database == null) {
            database = new SongDatabase(this);
        }
        return database;
    }

    public synchronized RingDatabase getRingDatabase() {
        if (ringDatabase == null) {
            ringDatabase = new RingDatabase(this);
        }
        return ringDatabase;
    }
}

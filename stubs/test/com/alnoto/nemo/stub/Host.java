package com.alnoto.nemo.stub;

/*
 * Makes Robolectric, the host here, a phone the app can run on: the media-store stand-in, the
 * server stand-in with ApiConfig pointed at it, the music service answering binds, audio for every
 * data source, and background tasks that run at once. Tests and the start call start().
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.alnoto.nemo.api.ApiConfig;
import com.alnoto.nemo.api.UpgradeType;
import com.alnoto.nemo.service.MediaPlaybackService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class Host {
    public static StubServer start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlaybackService.class), service.onBind(new Intent()));
        // A new process: nothing asked of the server yet.
        ApiConfig.initState = 0;
        ApiConfig.mbFirst = true;
        ApiConfig.mForceUpgrade = UpgradeType.NONE;
        StubServer server = new StubServer();
        ApiConfig.serverUrl = server.url();
        return server;
    }
}

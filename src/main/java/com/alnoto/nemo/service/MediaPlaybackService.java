/*
 * A bound service that holds one MediaPlayer for the current ring. The binder passes each call to
 * the service's own methods, which share currentSong and player. setRing must come before play.
 * play builds and prepares the player on first use, pause keeps it, and stop releases it and
 * forgets the ring.
 */
package com.alnoto.nemo.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.ringtone.Logger;

/**
 * Plays the ring set on it with MediaPlayer.
 */
public class MediaPlaybackService extends Service {
    private static final String TAG = "MediaPlaybackService";

    private RingWrapper currentSong;
    private MediaPlayer player;

    private final IBinder binder = new IMusicService.IMusicServiceStub() {
        @Override
        public void setRing(RingWrapper ring) {
            MediaPlaybackService.this.setRing(ring);
        }

        @Override
        public void play() {
            MediaPlaybackService.this.play();
        }

        @Override
        public void pause() {
            MediaPlaybackService.this.pause();
        }

        @Override
        public void stop() {
            MediaPlaybackService.this.stop();
        }

        @Override
        public RingWrapper getCurrentSong() {
            return currentSong;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    public void setRing(RingWrapper ring) {
        // stop runs before the assignment because it clears currentSong; in the other order the
        // new ring would be lost at once.
        stop();
        currentSong = ring;
    }

    /** Starts the set ring, or resumes it after pause. */
    public void play() {
        if (currentSong == null) {
            return;
        }
        try {
            // A player left by pause is reused, so start resumes where it stopped instead of
            // loading the source again.
            if (player == null) {
                player = new MediaPlayer();
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // When the ring ends, the player is released and currentSong is cleared,
                        // so getCurrentSong then returns null.
                        stop();
                    }
                });
                player.setDataSource(currentSong.path);
                player.prepare();
            }
            player.start();
        } catch (Exception e) {
            Logger.e(TAG, "play failed: " + currentSong + " " + e);
            // A bad path or a failed prepare tears down the half-built player, so the next play
            // starts clean.
            stop();
        }
    }

    public void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    /** Ends playback; no song is current afterwards. */
    public void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        currentSong = null;
    }
}

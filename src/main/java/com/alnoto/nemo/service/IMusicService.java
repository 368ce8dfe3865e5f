/*
 * The playback calls a client can make on the music service: set a ring, play, pause, stop, and
 * read the current ring. MediaPlaybackService returns an IMusicServiceStub from onBind, and
 * clients turn the IBinder back into this interface with asInterface.
 */
package com.alnoto.nemo.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.alnoto.nemo.media.RingWrapper;

/**
 * The music service's interface, as its clients call it through the binder.
 */
public interface IMusicService {
    void setRing(RingWrapper ring) throws RemoteException;

    void play() throws RemoteException;

    void pause() throws RemoteException;

    void stop() throws RemoteException;

    RingWrapper getCurrentSong() throws RemoteException;

    /** The service side: a local binder, so clients in the app's process call it directly. */
    abstract class IMusicServiceStub extends Binder implements IMusicService {
        public static IMusicService asInterface(IBinder binder) {
            // Any binder that does not implement the interface, such as a proxy from another
            // process, gives null.
            if (binder instanceof IMusicService) {
                return (IMusicService) binder;
            }
            return null;
        }
    }
}

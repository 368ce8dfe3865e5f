/*
 * Gives the sign-in activity a Handler bound to the main thread.
 */
package com.alnoto.nemo.ctmusic;

import android.os.Handler;
import android.os.Looper;

/**
 * CTAuthViewActivity's handler, on the main thread. It is made as a field initializer, before
 * the activity has its context, so it takes the main looper directly.
 */
class AuthHandler extends Handler {
    AuthHandler(CTAuthViewActivity activity) {
        // Messages posted from any thread are handled on the main thread.
        super(Looper.getMainLooper());
    }
}

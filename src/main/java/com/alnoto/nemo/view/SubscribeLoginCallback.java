/*
 * Adds nothing of its own. The inherited onSuccess and onFailure also fulfil ActionCallback, so
 * the sign-in path ends the same way.
 */
package com.alnoto.nemo.view;

import com.alnoto.nemo.ctmusic.ActionCallback;

/**
 * After the CT sign-in for opening the service: on to the API session and the subscription.
 */
class SubscribeLoginCallback extends SubscribeApiCallback implements ActionCallback {
    SubscribeLoginCallback(EveCRBTManagerView view) {
        super(view);
    }
}

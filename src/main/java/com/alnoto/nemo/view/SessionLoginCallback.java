package com.alnoto.nemo.view;

import com.alnoto.nemo.ctmusic.ActionCallback;

/**
 * After the CT sign-in for opening the service: on to the API session and the subscription.
 */
class SessionLoginCallback extends SessionApiCallback implements ActionCallback {
    SessionLoginCallback(EveCRBTManagerView view) {
        super(view);
    }
}

package com.alnoto.nemo.view;

import com.alnoto.nemo.ctmusic.ActionCallback;

/**
 * After the CT sign-in for opening the service: on to the API session and the subscription.
 */
class SessionLoginCallback implements ActionCallback {
    private final EveCRBTManagerView view;

    SessionLoginCallback(EveCRBTManagerView view) {
        this.view = view;
    }

    @Override
    public void onSuccess() {
        EveCRBTManagerView.startSessionTaskChecked(view);
    }

    @Override
    public void onFailure(String message) {
        DefaultApiCallback.showFailure(view, message);
    }
}

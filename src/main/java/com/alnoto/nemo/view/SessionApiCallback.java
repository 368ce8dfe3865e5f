package com.alnoto.nemo.view;

import com.alnoto.nemo.api.OrderCallback;

/**
 * After the API session for opening the service: on to the subscription.
 */
class SessionApiCallback implements OrderCallback {
    private final EveCRBTManagerView view;

    SessionApiCallback(EveCRBTManagerView view) {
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

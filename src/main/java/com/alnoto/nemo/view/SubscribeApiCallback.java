/*
 * The OrderCallback reached before opening the service. Success calls startSubscribeTaskChecked;
 * failure shows the message through showFailure.
 */
package com.alnoto.nemo.view;

import com.alnoto.nemo.api.OrderCallback;

/**
 * After the API session for opening the service: on to the subscription.
 */
class SubscribeApiCallback implements OrderCallback {
    private final EveCRBTManagerView view;

    SubscribeApiCallback(EveCRBTManagerView view) {
        this.view = view;
    }

    @Override
    public void onSuccess() {
        EveCRBTManagerView.startSubscribeTaskChecked(view);
    }

    @Override
    public void onFailure(String message) {
        DefaultApiCallback.showFailure(view, message);
    }
}

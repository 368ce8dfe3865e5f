package com.alnoto.nemo.view;

import com.alnoto.nemo.api.OrderCallback;

/**
 * After the API session (and the CT sign-in it needs): the manager loads the rings.
 */
class ApiLoginCallback implements OrderCallback {
    private final EveCRBTManagerView view;

    ApiLoginCallback(EveCRBTManagerView view) {
        this.view = view;
    }

    @Override
    public void onSuccess() {
        view.loadData();
    }

    @Override
    public void onFailure(String message) {
        DefaultApiCallback.showFailure(view, message);
    }
}

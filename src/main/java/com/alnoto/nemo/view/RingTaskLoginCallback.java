package com.alnoto.nemo.view;

import com.alnoto.nemo.ctmusic.ActionCallback;

/**
 * After the CT sign-in for deleting a ring: on to the API session and the delete.
 */
class RingTaskLoginCallback implements ActionCallback {
    private final EveCRBTManagerView view;

    RingTaskLoginCallback(EveCRBTManagerView view) {
        this.view = view;
    }

    @Override
    public void onSuccess() {
        EveCRBTManagerView.startRingTaskChecked(view, view.selectedRing);
    }

    @Override
    public void onFailure(String message) {
        DefaultApiCallback.showFailure(view, message);
    }
}

/*
 * On success the delete resumes with view.selectedRing, not with a ring passed in. That field must
 * therefore still hold the ring when the session arrives. Failures get the shared dialog.
 */
package com.alnoto.nemo.view;

import com.alnoto.nemo.api.OrderCallback;

/**
 * After the API session for deleting a ring: on to the delete.
 */
class DeleteRingApiCallback implements OrderCallback {
    private final EveCRBTManagerView view;

    DeleteRingApiCallback(EveCRBTManagerView view) {
        this.view = view;
    }

    @Override
    public void onSuccess() {
        EveCRBTManagerView.startDeleteRingTaskChecked(view, view.selectedRing);
    }

    @Override
    public void onFailure(String message) {
        DefaultApiCallback.showFailure(view, message);
    }
}

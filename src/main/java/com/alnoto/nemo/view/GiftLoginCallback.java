/*
 * An ActionCallback for the sign-in started before a gift. On success it passes view.selectedRing,
 * read when the callback runs rather than when the tap happened, to giftRingChecked. On failure it
 * shows the message.
 */
package com.alnoto.nemo.view;

import com.alnoto.nemo.ctmusic.ActionCallback;

/**
 * After the CT sign-in for a gift: on to the API session and the gift dialog.
 */
class GiftLoginCallback implements ActionCallback {
    private final EveCRBTManagerView view;

    GiftLoginCallback(EveCRBTManagerView view) {
        this.view = view;
    }

    @Override
    public void onSuccess() {
        EveCRBTManagerView.giftRingChecked(view, view.selectedRing);
    }

    @Override
    public void onFailure(String message) {
        DefaultApiCallback.showFailure(view, message);
    }
}

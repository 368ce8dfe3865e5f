/*
 * Handles the outcome of an order on the Ct side. On success the ring is added, tagged with the
 * number in the view's SIM slot, and the list is redrawn without a reload.
 */
package com.alnoto.nemo.view;

import com.alnoto.nemo.api.ApiSettings;
import com.alnoto.nemo.api.OrderCallback;
import com.alnoto.nemo.media.RingWrapper;

/**
 * The end of a China Telecom order: the ring joins the number's rings; where the service is not
 * open, subscribing is offered.
 */
class CtOrderCallback implements OrderCallback {
    private final EveCRBTManagerView view;
    private final RingWrapper song;

    CtOrderCallback(EveCRBTManagerView view, RingWrapper song) {
        this.view = view;
        this.song = song;
    }

    @Override
    public void onSuccess() {
        view.addCtRing(song.altId, song.title, song.artist, song.path, ApiSettings.getPhoneNumber(view.simSlot));
        view.updateList();
    }

    @Override
    public void onFailure(String message) {
        // Only "closed" offers the Ct subscribe dialog. Other messages, null included, go to the
        // shared failure dialog.
        if ("closed".equals(message)) {
            view.showCtSubscribeDialog();
        } else {
            DefaultApiCallback.showFailure(view, message);
        }
    }
}

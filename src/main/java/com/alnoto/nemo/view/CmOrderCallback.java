/*
 * Handles the outcome of an order on the Cm side. On success the ordered ring is added under its
 * altId and the list is redrawn without a reload. On failure the dialog depends on the message.
 */
package com.alnoto.nemo.view;

import com.alnoto.nemo.api.OrderCallback;
import com.alnoto.nemo.media.RingWrapper;

/**
 * The end of a China Mobile order: the ring joins the number's rings; where the service is not
 * open, subscribing is offered.
 */
class CmOrderCallback implements OrderCallback {
    private final EveCRBTManagerView view;
    private final RingWrapper song;

    CmOrderCallback(EveCRBTManagerView view, RingWrapper song) {
        this.view = view;
        this.song = song;
    }

    @Override
    public void onSuccess() {
        view.addLocalRing(song.altId, song.title, song.artist, song.path);
        view.updateList();
    }

    @Override
    public void onFailure(String message) {
        // Only the exact text "closed" offers subscribing. Any other message, null included, gets
        // the shared failure dialog.
        if ("closed".equals(message)) {
            view.showSubscribeDialog();
        } else {
            DefaultApiCallback.showFailure(view, message);
        }
    }
}

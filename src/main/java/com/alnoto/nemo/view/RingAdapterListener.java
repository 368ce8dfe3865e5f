/*
 * Order and gift pick a path by the sign of ApiSettings.cmProvinceId, as the buttons do: a
 * positive value calls orderRing or showGiftDialog, otherwise orderCtRing or giftRingChecked.
 */
package com.alnoto.nemo.view;

import com.alnoto.nemo.adapter.AdapterListener;
import com.alnoto.nemo.api.ApiSettings;
import com.alnoto.nemo.media.RingWrapper;

/**
 * The row buttons: order, delete and gift, on China Mobile (a known province) or China Telecom.
 */
class RingAdapterListener implements AdapterListener {
    private final EveCRBTManagerView view;

    RingAdapterListener(EveCRBTManagerView view) {
        this.view = view;
    }

    @Override
    public void onOrder(RingWrapper song) {
        if (ApiSettings.cmProvinceId > 0) {
            view.orderRing(song);
        } else {
            view.orderCtRing(song);
        }
    }

    @Override
    public void onDelete(RingWrapper song) {
        // Delete takes a single path for both cases; confirmDeleteRing decides what follows.
        EveCRBTManagerView.confirmDeleteRing(view, song);
    }

    @Override
    public void onGift(RingWrapper song) {
        if (ApiSettings.cmProvinceId > 0) {
            EveCRBTManagerView.showGiftDialog(view, song);
        } else {
            EveCRBTManagerView.giftRingChecked(view, song);
        }
    }
}

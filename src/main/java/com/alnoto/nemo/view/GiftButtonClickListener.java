/*
 * Does nothing until a ring is selected; then a positive ApiSettings.cmProvinceId sends the
 * selected ring to showGiftDialog, and zero or a negative value sends it to giftRingChecked, the
 * step GiftLoginCallback also reaches.
 */
package com.alnoto.nemo.view;

import android.view.View;

import com.alnoto.nemo.api.ApiSettings;

/**
 * The gift button: gives the selected ring to a friend.
 */
class GiftButtonClickListener implements View.OnClickListener {
    private final EveCRBTManagerView view;

    GiftButtonClickListener(EveCRBTManagerView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        if (view.selectedRing == null) {
            return;
        }
        if (ApiSettings.cmProvinceId > 0) {
            EveCRBTManagerView.showGiftDialog(view, view.selectedRing);
        } else {
            EveCRBTManagerView.giftRingChecked(view, view.selectedRing);
        }
    }
}

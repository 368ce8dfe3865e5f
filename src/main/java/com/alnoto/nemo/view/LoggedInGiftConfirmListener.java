/*
 * Replaces only form. It sends the same number, friend and ring fields as GiftConfirmListener,
 * plus ApiSettings.sessionKey, read when OK is pressed.
 */
package com.alnoto.nemo.view;

import com.alnoto.nemo.api.ApiSettings;
import com.alnoto.nemo.media.RingWrapper;

/**
 * The gift dialog's OK on China Telecom: the gift goes in the API session.
 */
class LoggedInGiftConfirmListener extends GiftConfirmListener {
    LoggedInGiftConfirmListener(EveCRBTManagerView view, RingWrapper song) {
        super(view, song);
    }

    @Override
    String[] form(String friend) {
        return new String[] { "number", ApiSettings.getPhoneNumber(view.simSlot), "friend", friend, "ring", song.ringCode,
                "session", ApiSettings.sessionKey };
    }
}

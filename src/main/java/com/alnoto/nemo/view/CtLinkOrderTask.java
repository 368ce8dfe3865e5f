/*
 * Changes only the form. Besides the number in the view's SIM slot, it sends the current
 * sessionKey, with names and values in alternating order.
 */
package com.alnoto.nemo.view;

import android.app.Activity;

import com.alnoto.nemo.api.ApiSettings;
import com.alnoto.nemo.api.OrderCallback;
import com.alnoto.nemo.media.RingWrapper;

/**
 * Orders a ring through its order link on China Telecom, in the API session.
 */
class CtLinkOrderTask extends LinkOrderTask {
    CtLinkOrderTask(EveCRBTManagerView view, Activity activity, OrderCallback callback, RingWrapper song) {
        super(view, activity, callback, song);
    }

    @Override
    String[] form() {
        return new String[] { "number", ApiSettings.getPhoneNumber(view.simSlot), "session", ApiSettings.sessionKey };
    }
}

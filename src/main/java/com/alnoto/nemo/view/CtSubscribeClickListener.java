/*
 * Dialog callback: confirming hands off to EveCRBTManagerView.startSubscribeTaskChecked instead of
 * subscribing directly; cancelling does nothing.
 */
package com.alnoto.nemo.view;

import com.alnoto.nemo.activity.EveBaseActivity;

/**
 * Confirms opening the China Telecom service: subscribes after the CT sign-in and API session.
 */
class CtSubscribeClickListener implements EveBaseActivity.ConfirmCallback {
    private final EveCRBTManagerView view;

    CtSubscribeClickListener(EveCRBTManagerView view) {
        this.view = view;
    }

    @Override
    public void onConfirm() {
        EveCRBTManagerView.startSubscribeTaskChecked(view);
    }

    @Override
    public void onCancel() {
    }
}

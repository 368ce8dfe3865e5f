/*
 * Dialog callback: confirming starts SubscribeTask for the view with its activity at once, with no
 * sign-in step before it; cancelling does nothing.
 */
package com.alnoto.nemo.view;

import com.alnoto.nemo.activity.EveBaseActivity;

/**
 * Confirms opening the China Mobile service: subscribes at once.
 */
class CmSubscribeClickListener implements EveBaseActivity.ConfirmCallback {
    private final EveCRBTManagerView view;

    CmSubscribeClickListener(EveCRBTManagerView view) {
        this.view = view;
    }

    @Override
    public void onConfirm() {
        new SubscribeTask(view, view.activity).execute();
    }

    @Override
    public void onCancel() {
    }
}

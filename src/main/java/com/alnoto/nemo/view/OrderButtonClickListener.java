/*
 * A positive ApiSettings.cmProvinceId opens showSubscribeDialog. Zero or a negative value opens
 * showCtSubscribeDialog.
 */
package com.alnoto.nemo.view;

import android.view.View;

import com.alnoto.nemo.api.ApiSettings;

/**
 * The "open the service" button: asks to subscribe, on China Mobile or China Telecom.
 */
class OrderButtonClickListener implements View.OnClickListener {
    private final EveCRBTManagerView view;

    OrderButtonClickListener(EveCRBTManagerView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        if (ApiSettings.cmProvinceId > 0) {
            view.showSubscribeDialog();
        } else {
            view.showCtSubscribeDialog();
        }
    }
}

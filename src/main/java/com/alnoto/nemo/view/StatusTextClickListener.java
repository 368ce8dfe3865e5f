/*
 * Every tap calls view.loadData again, whatever state the screen is in.
 */
package com.alnoto.nemo.view;

import android.view.View;

/**
 * The status text: a tap tries the load again.
 */
class StatusTextClickListener implements View.OnClickListener {
    private final EveCRBTManagerView view;

    StatusTextClickListener(EveCRBTManagerView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        view.loadData();
    }
}

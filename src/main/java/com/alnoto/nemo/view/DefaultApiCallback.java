/*
 * Shared outcome handler: success calls the view's loadData, and failure goes to showFailure. The
 * order and delete callbacks also call showFailure directly.
 */
package com.alnoto.nemo.view;

import android.content.res.Resources;

import com.alnoto.nemo.R;
import com.alnoto.nemo.api.OrderCallback;

/**
 * The end of a platform request that changed the number's rings or service: the manager loads them
 * again; a refusal is told.
 */
class DefaultApiCallback implements OrderCallback {
    private final EveCRBTManagerView view;

    DefaultApiCallback(EveCRBTManagerView view) {
        this.view = view;
    }

    @Override
    public void onSuccess() {
        view.loadData();
    }

    @Override
    public void onFailure(String message) {
        showFailure(view, message);
    }

    /** Tells why the platform refused: error is its answer ("unpaid", ...), null when it can't be reached. */
    static void showFailure(EveCRBTManagerView view, String error) {
        Resources res = view.getResources();
        // null maps to the network message and "unpaid" to its own message. Any other text, such
        // as "closed" or an empty string, maps to the generic failure. The dialog's title and OK
        // button never change.
        int message = error == null ? R.string.crbt_network
                : "unpaid".equals(error) ? R.string.crbt_unpaid : R.string.crbt_failed;
        view.activity.showAlertDialog(res.getString(R.string.crbt_failed_title), res.getString(message),
                res.getString(R.string.btn_ok));
    }
}

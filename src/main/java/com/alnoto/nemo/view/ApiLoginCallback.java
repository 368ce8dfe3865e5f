/*
 * Adds nothing to DefaultApiCallback: success reloads through loadData, and failure shows the
 * shared dialog.
 */
package com.alnoto.nemo.view;

/**
 * After the API session (and the CT sign-in it needs): the manager loads the rings.
 */
class ApiLoginCallback extends DefaultApiCallback {
    ApiLoginCallback(EveCRBTManagerView view) {
        super(view);
    }
}

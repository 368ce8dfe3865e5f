/*
 * Same outcomes as DeleteRingApiCallback, but also typed as ActionCallback so the CT sign-in can
 * take it.
 */
package com.alnoto.nemo.view;

import com.alnoto.nemo.ctmusic.ActionCallback;

/**
 * After the CT sign-in for deleting a ring: on to the API session and the delete.
 */
class DeleteRingLoginCallback extends DeleteRingApiCallback implements ActionCallback {
    DeleteRingLoginCallback(EveCRBTManagerView view) {
        super(view);
    }
}

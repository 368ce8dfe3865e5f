/*
 * Runs when the user confirms a delete. The path depends on ApiSettings.cmProvinceId, which
 * CmRingQueryTask sets above zero after a good Cm query.
 */
package com.alnoto.nemo.view;

import com.alnoto.nemo.activity.EveBaseActivity;
import com.alnoto.nemo.api.ApiSettings;
import com.alnoto.nemo.media.RingWrapper;

/**
 * Confirms deleting a ring: China Mobile deletes at once, China Telecom after its sign-in.
 */
class DeleteConfirmListener implements EveBaseActivity.ConfirmCallback {
    private final EveCRBTManagerView view;
    private final RingWrapper song;

    DeleteConfirmListener(EveCRBTManagerView view, RingWrapper song) {
        this.view = view;
        this.song = song;
    }

    @Override
    public void onConfirm() {
        // A value of zero or below, as before any Cm query has succeeded, takes the checked path.
        if (ApiSettings.cmProvinceId > 0) {
            EveCRBTManagerView.startDeleteRingTask(view, song);
        } else {
            EveCRBTManagerView.startDeleteRingTaskChecked(view, song);
        }
    }

    @Override
    public void onCancel() {
    }
}

/*
 * Keeps DeleteRingTask's flow and replaces two steps. form sends the ring's altId, rather than
 * another id, together with the current ApiSettings.sessionKey. deleted hands off to
 * view.defaultApiCallback.onSuccess.
 */
package com.alnoto.nemo.view;

import android.app.Activity;

import com.alnoto.nemo.api.ApiSettings;
import com.alnoto.nemo.media.RingWrapper;

/**
 * Deletes one of the number's rings on China Telecom's platform, in the API session; the list is
 * read again.
 */
class LoggedInDeleteRingTask extends DeleteRingTask {
    LoggedInDeleteRingTask(EveCRBTManagerView view, Activity activity, RingWrapper song) {
        super(view, activity, song);
    }

    @Override
    String[] form() {
        return new String[] { "number", ApiSettings.getPhoneNumber(view.simSlot), "ring", song.altId,
                "session", ApiSettings.sessionKey };
    }

    @Override
    void deleted() {
        view.defaultApiCallback.onSuccess();
    }
}

/*
 * A LoadingDialog task. The background step posts form() to crbt/delete. onResult then either
 * stops the ring if it is playing and removes it, or reports the refusal. form and deleted are
 * package-visible, so a subclass can change what is sent and how the list is updated.
 */
package com.alnoto.nemo.view;

import android.app.Activity;

import com.alnoto.nemo.R;
import com.alnoto.nemo.api.ApiConfig;
import com.alnoto.nemo.api.ApiSettings;
import com.alnoto.nemo.dialog.LoadingDialog;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.ringtone.RingtoneUtils;

import org.json.JSONObject;

/**
 * Deletes one of the number's rings on China Mobile's platform; the ring leaves the list, and stops
 * if it plays.
 */
class DeleteRingTask extends LoadingDialog<Void, Void, JSONObject> {
    final EveCRBTManagerView view;
    final RingWrapper song;

    DeleteRingTask(EveCRBTManagerView view, Activity activity, RingWrapper song) {
        super(activity, R.string.crbt_loading, 0);
        this.view = view;
        this.song = song;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        return ApiConfig.request("crbt/delete", form());
    }

    String[] form() {
        return new String[] { "number", ApiSettings.getPhoneNumber(view.simSlot), "ring", song.altId };
    }

    @Override
    public void onResult(JSONObject answer) {
        // An answer without "ok" set to true counts as a refusal.
        if (answer != null && answer.optBoolean("ok")) {
            if (RingtoneUtils.getCurrentSongId() == song.id) view.playRing(song); // stops the deleted ring
            deleted();
        } else {
            // null means the platform could not be reached. An answer with no "error" yields an
            // empty string, which showFailure turns into the generic failure message.
            view.defaultApiCallback.onFailure(answer == null ? null : answer.optString("error"));
        }
    }

    void deleted() {
        view.removeLocalRing(song.altId);
        view.updateList();
    }
}

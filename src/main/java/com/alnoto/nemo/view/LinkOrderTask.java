/*
 * A LoadingDialog that posts the caller's number to the path held in song.orderLink and turns the
 * JSON answer into one OrderCallback call. An answer with "ok" true calls onSuccess. A missing
 * answer or any other answer calls onFailure, with the "error" text or null. form is
 * package-private so a subclass can add fields.
 */
package com.alnoto.nemo.view;

import android.app.Activity;

import com.alnoto.nemo.R;
import com.alnoto.nemo.api.ApiConfig;
import com.alnoto.nemo.api.ApiSettings;
import com.alnoto.nemo.api.OrderCallback;
import com.alnoto.nemo.dialog.LoadingDialog;
import com.alnoto.nemo.media.RingWrapper;

import org.json.JSONObject;

/**
 * Orders a ring through the order link the platform gave it (China Mobile); the callback gets the
 * outcome as RingOrder's does.
 */
class LinkOrderTask extends LoadingDialog<Void, Void, JSONObject> {
    final EveCRBTManagerView view;
    final OrderCallback callback;
    final RingWrapper song;

    LinkOrderTask(EveCRBTManagerView view, Activity activity, OrderCallback callback, RingWrapper song) {
        super(activity, R.string.crbt_loading, 0);
        this.view = view;
        this.callback = callback;
        this.song = song;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        // The request path is taken from the ring itself rather than being fixed, so a ring with
        // no orderLink cannot be ordered this way.
        return ApiConfig.request(song.orderLink, form());
    }

    String[] form() {
        // The phone number is read for the view's SIM slot each time the task runs.
        return new String[] { "number", ApiSettings.getPhoneNumber(view.simSlot) };
    }

    @Override
    public void onResult(JSONObject answer) {
        if (answer != null && answer.optBoolean("ok")) {
            callback.onSuccess();
        } else {
            callback.onFailure(answer == null ? null : answer.optString("error"));
        }
    }
}

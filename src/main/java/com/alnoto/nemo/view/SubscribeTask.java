/*
 * A LoadingDialog that posts the view's number and ApiSettings.sessionKey to "crbt/subscribe". It
 * always sends the session field, whichever path the subscription came from. Both outcomes go to
 * view.defaultApiCallback: onSuccess for an "ok" answer, otherwise onFailure with the error text.
 */
package com.alnoto.nemo.view;

import android.app.Activity;

import com.alnoto.nemo.R;
import com.alnoto.nemo.api.ApiConfig;
import com.alnoto.nemo.api.ApiSettings;
import com.alnoto.nemo.dialog.LoadingDialog;

import org.json.JSONObject;

/**
 * Opens the ring-back-tone service for the number (in the API session on China Telecom); the
 * manager then loads again.
 */
class SubscribeTask extends LoadingDialog<Void, Void, JSONObject> {
    private final EveCRBTManagerView view;

    SubscribeTask(EveCRBTManagerView view, Activity activity) {
        super(activity, R.string.crbt_loading, 0);
        this.view = view;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        // The session key is read on the background thread when the request runs, not when the
        // task is created.
        return ApiConfig.request("crbt/subscribe", "number", ApiSettings.getPhoneNumber(view.simSlot),
                "session", ApiSettings.sessionKey);
    }

    @Override
    public void onResult(JSONObject answer) {
        if (answer != null && answer.optBoolean("ok")) {
            view.defaultApiCallback.onSuccess();
        } else {
            // No answer at all reports a null message.
            view.defaultApiCallback.onFailure(answer == null ? null : answer.optString("error"));
        }
    }
}

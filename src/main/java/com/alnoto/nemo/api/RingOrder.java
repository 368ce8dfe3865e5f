/*
 * Wraps one ring's code for ordering. The caller sets the SIM slot, then calls order or orderCt,
 * and both post a form to crbt/order on a background task under a loading dialog. Both read the
 * SIM's number at call time. orderCt also sends ApiSettings.sessionKey, so it relies on
 * ApiSettings.login having succeeded first.
 */
package com.alnoto.nemo.api;

import android.app.Activity;

import com.alnoto.nemo.R;
import com.alnoto.nemo.dialog.LoadingDialog;
import com.alnoto.nemo.media.RingWrapper;

import org.json.JSONObject;

/**
 * Orders a ring as the number's ring-back tone on the carrier's platform. The callback gets the
 * platform's error on failure: "closed" (the service is not open), "unpaid", or null when the
 * platform can't be reached.
 */
public class RingOrder {
    public String ringCode;
    /**
     * Stays at slot 0 when setSimSlot is never called.
     */
    private int simSlot;

    public RingOrder(RingWrapper song) {
        ringCode = song.ringCode;
    }

    /** The SIM whose number orders. */
    public void setSimSlot(int simSlot) {
        this.simSlot = simSlot;
    }

    /** Orders on China Mobile's platform. */
    public void order(Activity activity, OrderCallback callback) {
        // getPhoneNumber may give null for a SIM with no known number; that value is passed on as
        // it is.
        send(activity, callback, "number", ApiSettings.getPhoneNumber(simSlot), "ring", ringCode);
    }

    /** Orders on China Telecom's platform, in the API session. */
    public void orderCt(Activity activity, OrderCallback callback) {
        send(activity, callback, "number", ApiSettings.getPhoneNumber(simSlot), "ring", ringCode,
                "session", ApiSettings.sessionKey);
    }

    /**
     * form alternates field names and values, e.g. "number", then the number, then "ring", then
     * the code.
     */
    private void send(Activity activity, final OrderCallback callback, final String... form) {
        new LoadingDialog<Void, Void, JSONObject>(activity, R.string.crbt_loading, 0) {
            @Override
            protected JSONObject doInBackground(Void... params) {
                return ApiConfig.request("crbt/order", form);
            }

            @Override
            public void onResult(JSONObject answer) {
                // Runs on the main thread after the loading dialog is dismissed.
                if (answer != null && answer.optBoolean("ok")) {
                    callback.onSuccess();
                } else {
                    callback.onFailure(answer == null ? null : answer.optString("error"));
                }
            }
        }.execute();
    }
}

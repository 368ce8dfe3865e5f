/*
 * Runs when the gift dialog's OK is pressed. It reads and checks the number typed into
 * view.giftInput, builds the request fields with form, posts them to "crbt/gift" on a
 * LoadingDialog's background thread, and reports the answer on the UI thread. form is the only
 * step a subclass replaces, so the check and the reporting are shared by every gift dialog.
 */
package com.alnoto.nemo.view;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.Toast;

import com.alnoto.nemo.R;
import com.alnoto.nemo.api.ApiConfig;
import com.alnoto.nemo.api.ApiSettings;
import com.alnoto.nemo.dialog.LoadingDialog;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.widget.ToastUtil;

import org.json.JSONObject;

/**
 * The gift dialog's OK: gives the ring to the mobile number typed in, on China Mobile's platform;
 * a number that is not 11 digits from 1 is refused.
 */
class GiftConfirmListener implements DialogInterface.OnClickListener {
    final EveCRBTManagerView view;
    final RingWrapper song;

    GiftConfirmListener(EveCRBTManagerView view, RingWrapper song) {
        this.view = view;
        this.song = song;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Trimmed so spaces typed around the number do not fail the check below.
        final String friend = view.giftInput.getText().toString().trim();
        final Resources res = view.getResources();
        // matches needs the whole string to fit: a 1 followed by ten more digits, 11 characters in
        // all. A leading plus sign or a twelfth digit is refused with an alert, and no request is
        // sent.
        if (!friend.matches("1\\d{10}")) {
            view.activity.showAlertDialog(res.getString(R.string.crbt_failed_title),
                    res.getString(R.string.crbt_bad_number), res.getString(R.string.btn_ok));
            return;
        }
        final String[] form = form(friend);
        new LoadingDialog<Void, Void, JSONObject>(view.activity, R.string.crbt_loading, 0) {
            @Override
            protected JSONObject doInBackground(Void... params) {
                return ApiConfig.request("crbt/gift", form);
            }

            @Override
            public void onResult(JSONObject answer) {
                if (answer != null && answer.optBoolean("ok")) {
                    ToastUtil.makeText(activity, res.getString(R.string.crbt_done), Toast.LENGTH_SHORT).show();
                } else {
                    // A null answer, meaning no reply at all, passes a null error, so showFailure
                    // gets no server message.
                    DefaultApiCallback.showFailure(view, answer == null ? null : answer.optString("error"));
                }
            }
        }.execute();
    }

    String[] form(String friend) {
        // Keys and values alternate in one flat array: number, friend and ring.
        return new String[] { "number", ApiSettings.getPhoneNumber(view.simSlot), "friend", friend, "ring", song.ringCode };
    }
}

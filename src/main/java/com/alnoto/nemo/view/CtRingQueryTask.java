/*
 * Same flow as the Cm query, but keyed on the API session. The background step sends the number
 * and sessionKey to crbt/mine. onPostExecute fills ctRings, sets the mode from "open", clears
 * loading, and may start the online query.
 */
package com.alnoto.nemo.view;

import android.os.AsyncTask;

import com.alnoto.nemo.R;
import com.alnoto.nemo.api.ApiConfig;
import com.alnoto.nemo.api.ApiSettings;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the number's rings and whether its service is open from China Telecom's platform in the
 * API session, shows them and then asks for the online list.
 */
class CtRingQueryTask extends AsyncTask<Void, Void, JSONObject> {
    private final EveCRBTManagerView view;
    /**
     * Set on the background thread and read in onPostExecute, so every ring added is tagged with
     * the number that was actually queried.
     */
    private String number;

    CtRingQueryTask(EveCRBTManagerView view) {
        this.view = view;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        number = ApiSettings.getPhoneNumber(view.simSlot);
        return ApiConfig.request("crbt/mine", "number", number, "session", ApiSettings.sessionKey);
    }

    @Override
    protected void onPostExecute(JSONObject answer) {
        // A missing "ok" reads false, so any answer without it counts as a failure.
        if (answer == null || !answer.optBoolean("ok")) {
            // Unreachable, or the platform ended the session: a tap on the status signs in again.
            if (answer != null) {
                // Only an actual answer drops the session key; a network failure keeps it for the
                // next try.
                ApiSettings.sessionKey = null;
            }
            view.statusText.setText(answer == null ? R.string.crbt_network : R.string.details_status_login_ct_error);
            view.viewFlipper.setDisplayedChild(3);
            view.loading = false;
            return;
        }
        view.ctRings.clear();
        JSONArray rings = answer.optJSONArray("rings");
        for (int i = 0; rings != null && i < rings.length(); i++) {
            JSONObject ring = rings.optJSONObject(i);
            view.addCtRing(ring.optString("id"), ring.optString("title"), ring.optString("artist"), ring.optString("ringUrl"), number);
        }
        view.isLocalMode = answer.optBoolean("open");
        view.updateList();
        view.loading = false;
        if (view.showOnlineCrbt) {
            view.queryOnlineCrbt(false);
        }
    }
}

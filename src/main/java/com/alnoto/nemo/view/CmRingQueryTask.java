/*
 * Runs once per load. The background step asks crbt/mine about the number in the view's SIM slot.
 * onPostExecute then fills the view's local ring list, mode flag and status, clears loading, and
 * starts the online query when that is enabled.
 */
package com.alnoto.nemo.view;

import android.os.AsyncTask;

import com.alnoto.nemo.R;
import com.alnoto.nemo.api.ApiConfig;
import com.alnoto.nemo.api.ApiSettings;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the number's rings, its province and whether its service is open from China Mobile's
 * platform, shows them and then asks for the online list.
 */
class CmRingQueryTask extends AsyncTask<Void, Void, JSONObject> {
    private final EveCRBTManagerView view;

    CmRingQueryTask(EveCRBTManagerView view) {
        this.view = view;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        return ApiConfig.request("crbt/mine", "number", ApiSettings.getPhoneNumber(view.simSlot));
    }

    @Override
    protected void onPostExecute(JSONObject answer) {
        // A missing provinceId reads as 0, so it takes this path with the login error. A null
        // answer gets the network message.
        if (answer == null || answer.optInt("provinceId") <= 0) {
            // Unreachable, or not a number the platform serves.
            view.statusText.setText(answer == null ? R.string.crbt_network : R.string.details_status_login_error);
            view.viewFlipper.setDisplayedChild(3);
            view.loading = false;
            return;
        }
        // DeleteConfirmListener reads this value: above zero, it deletes directly instead of
        // through the checked path.
        ApiSettings.cmProvinceId = answer.optInt("provinceId");
        // The list is cleared before refilling, so a reload replaces the rings instead of
        // appending to them.
        view.localRings.clear();
        JSONArray rings = answer.optJSONArray("rings");
        for (int i = 0; rings != null && i < rings.length(); i++) {
            JSONObject ring = rings.optJSONObject(i);
            view.addLocalRing(ring.optString("id"), ring.optString("title"), ring.optString("artist"), ring.optString("ringUrl"));
        }
        // The mode follows the answer's "open" flag; when the flag is absent it reads false.
        view.isLocalMode = answer.optBoolean("open");
        view.updateList();
        view.loading = false;
        if (view.showOnlineCrbt) {
            view.queryOnlineCrbt(false);
        }
    }
}

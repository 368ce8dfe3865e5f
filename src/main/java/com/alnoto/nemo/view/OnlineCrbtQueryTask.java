/*
 * An AsyncTask that fetches a page through category.queryPage off the UI thread. On the UI thread
 * it either passes the rows to showOnlineRings or recovers from a failure.
 */
package com.alnoto.nemo.view;

import android.os.AsyncTask;

import com.alnoto.nemo.api.EveCategoryEntry;

import java.util.ArrayList;

/**
 * Reads the current page of the online ring-back-tone list (the "nemo_rbt" category) and shows
 * it: the first page cut to three rows, a later one whole.
 */
class OnlineCrbtQueryTask extends AsyncTask<Void, Void, ArrayList<EveCategoryEntry>> {
    private final EveCRBTManagerView view;
    private final EveCategoryEntry category;

    OnlineCrbtQueryTask(EveCRBTManagerView view) {
        this.view = view;
        // Captured at creation, so the result always updates the category that was current when
        // the task began, even if view.category changes meanwhile.
        this.category = view.category;
    }

    @Override
    protected ArrayList<EveCategoryEntry> doInBackground(Void... params) {
        return category.queryPage();
    }

    @Override
    protected void onPostExecute(ArrayList<EveCategoryEntry> list) {
        if (list != null) {
            // Any page after the first has page above 0. For example, page 1 passes true and page
            // 0 passes false.
            view.showOnlineRings(list, category.page > 0);
        } else if (category.page > 0) {
            // A failed next page puts the counter back, so the "more" row asks for it again.
            category.page--;
            // Setting "more" again lets RingChildClickListener accept the row's next tap, since it
            // ignores the row while it reads "loading". A failed first page changes nothing.
            view.moreItem.subtitle = "more";
            view.adapter.notifyDataSetChanged();
        }
    }
}

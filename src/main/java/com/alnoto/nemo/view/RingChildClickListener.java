/*
 * Looks up the tapped row through listForGroup and compares it by identity with view.moreItem.
 * Always returns true, so the list takes no further action of its own.
 */
package com.alnoto.nemo.view;

import android.view.View;
import android.widget.ExpandableListView;

import com.alnoto.nemo.media.RingWrapper;

/**
 * A tapped row: the "more" row asks for the next page of the online list, a ring plays (or stops).
 */
class RingChildClickListener implements ExpandableListView.OnChildClickListener {
    private final EveCRBTManagerView view;

    RingChildClickListener(EveCRBTManagerView view) {
        this.view = view;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        RingWrapper song = (RingWrapper) view.listForGroup(groupPosition).get(childPosition);
        if (song == view.moreItem) {
            // Only a row reading "more" starts a query. While it reads "loading", repeated taps
            // are ignored, so a single page is requested at a time.
            if ("more".equals(song.subtitle)) {
                song.subtitle = "loading";
                view.adapter.notifyDataSetChanged();
                view.queryOnlineCrbt(true);
            }
            return true;
        }
        // The ring is stored as selectedRing before playing, which is the ring the gift button
        // later uses.
        view.selectedRing = song;
        view.playRing(song);
        return true;
    }
}

/*
 * When the view is not set to show the online list, the link opens EveManagerActivity. Otherwise
 * it asks queryOnlineCrbt(true) for the next page.
 */
package com.alnoto.nemo.view;

import android.content.Intent;
import android.view.View;

import com.alnoto.nemo.activity.EveManagerActivity;

/**
 * The "more ring-back tones" link: the next page of the online list, or the manager with the online
 * list where this view shows none.
 */
class MoreLinkClickListener implements View.OnClickListener {
    private final EveCRBTManagerView view;

    MoreLinkClickListener(EveCRBTManagerView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        if (!view.showOnlineCrbt) {
            view.activity.startActivity(new Intent(view.activity, EveManagerActivity.class));
        } else if (view.category != null && view.category.hasMore()) {
            view.queryOnlineCrbt(true);
        }
    }
}

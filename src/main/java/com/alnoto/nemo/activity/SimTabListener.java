/*
 * Records the chosen tab's index on the manager and moves its screen view to the same index. It
 * does not load rings itself.
 */
package com.alnoto.nemo.activity;

import com.alnoto.nemo.widget.EveTabView;

/**
 * The manager's SIM tabs: a chosen tab shows its SIM's screen.
 */
class SimTabListener implements EveTabView.OnTabChangeListener {
    private final EveManagerActivity activity;

    SimTabListener(EveManagerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTabChanged(int index) {
        activity.selectedTab = index;
        activity.screenView.setToScreen(index);
    }
}

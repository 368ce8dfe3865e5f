/*
 * Keeps the manager's tab strip and selected index in step when the user moves to another screen,
 * and loads that screen's rings. Index 0 is the primary SIM; any other index loads the secondary
 * one.
 */
package com.alnoto.nemo.activity;

import com.alnoto.nemo.widget.EveScrollScreen;

/**
 * The manager's SIM screens: the shown screen selects its tab and loads its SIM's rings.
 */
class SimScreenListener implements EveScrollScreen.OnScreenChangeListener {
    private final EveManagerActivity activity;

    SimScreenListener(EveManagerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScreenChanged(int index) {
        activity.selectedTab = index;
        activity.tabView.setCurrentTab(index);
        (index == 0 ? activity.primaryManagerView : activity.secondaryManagerView).loadData();
    }
}

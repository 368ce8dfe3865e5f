/*
 * Builds a two-tab host at launch, each tab running its own activity embedded inside it. Because
 * this activity is their parent, an embedded EveBaseActivity passes its title up here.
 */
package com.alnoto.nemo.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.alnoto.nemo.R;

/**
 * The start: hosts the online tab and the "more" tab.
 */
public class MainTabActivity extends TabActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TabHost tabHost = getTabHost();
        tabHost.addTab(tabHost.newTabSpec("online").setIndicator(getString(R.string.tab_online))
                .setContent(new Intent(this, MainOnlineRingActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("more").setIndicator(getString(R.string.tab_more))
                .setContent(new Intent(this, MoreActivity.class)));
    }
}

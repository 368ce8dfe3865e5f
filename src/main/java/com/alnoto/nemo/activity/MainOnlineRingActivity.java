/*
 * Fills the screen with an EveMainOnlineView and ties it to the activity lifecycle. onCreate
 * builds the view, registers a receiver for the app-exit broadcast and starts ApiConfig
 * initialization when it has not started; onDestroy unregisters the receiver and destroys the
 * view. Each resume refreshes the view and may offer an upgrade dialog based on static ApiConfig
 * state. A successful result from a launched activity reloads the online list and the music
 * manager.
 */
package com.alnoto.nemo.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.alnoto.nemo.R;
import com.alnoto.nemo.AppConfig;
import com.alnoto.nemo.api.ApiConfig;
import com.alnoto.nemo.api.UpgradeType;
import com.alnoto.nemo.ringtone.Logger;
import com.alnoto.nemo.view.EveMainOnlineView;

/**
 * Main online ringtone screen; any "com.alnoto.nemo.ExitApp" broadcast finishes it.
 */
public class MainOnlineRingActivity extends EveBaseActivity{
	public static final String PARENT_EXTRA = "parent";
	
	private EveMainOnlineView onlineView;
    public static final int REQUEST_CODE = 1;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // AppConfig.defaultTitleBar picks the stock title bar with search hidden; otherwise title
        // style 7 with the online search header layout is used.
        if(AppConfig.defaultTitleBar){
            useDefaultTitleBar();
            setSearchVisible(false);
        } else {
            setTitleStyle(7);
            setTitleLayout(7, R.layout.eve_online_search_view_header);
        }
        
    	onlineView = new EveMainOnlineView(this, null);
    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The negative top padding, derived from -20 dip, pulls the view's content upward.
        onlineView.setPadding(0, (int)AppConfig.dipToPx(-20.0f), 0, 0);
    	setContentView(onlineView, lp);
    	AppConfig.setupContentView(this, onlineView);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.alnoto.nemo.ExitApp");
        // Registered here and unregistered in onDestroy; the two calls must stay paired, because
        // unregisterReceiver throws for a receiver that is not registered.
        registerReceiver(exitReceiver, intentFilter);

        // Only initState 0 starts ApiConfig.init, so re-creating the activity after init has begun
        // does not start it again.
        if(ApiConfig.initState == 0){
            ApiConfig.init();
        }
        setBackVisible(false);
    }

    protected BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            MainOnlineRingActivity.this.finish();
        }
    };
    
	@Override
	protected void onResume() {
		onlineView.refresh();
        Logger.debug("MainOnlineRingActivity", "onResume mbFirst="
                +ApiConfig.mbFirst+" mForceUpgrade="+ApiConfig.mForceUpgrade);

        // mbFirst is cleared before the dialog opens, so a FORCE or SUGGEST upgrade with both url
        // and description set is offered at most once while the flag stays false.
        if(ApiConfig.mbFirst && (ApiConfig.mForceUpgrade == UpgradeType.FORCE || ApiConfig.mForceUpgrade == UpgradeType.SUGGEST)
                && ApiConfig.upgradeUrl != null && ApiConfig.upgradeDesc != null){
            ApiConfig.mbFirst = false;
            showUpgradeDialog();
        }

		super.onResume();
	}



	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
        unregisterReceiver(exitReceiver);
		onlineView.destroy();
		super.onDestroy();
		System.gc();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A non-OK result returns early, skipping the reload and the super call.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        onlineView.getOnlineMusicList();
        AppConfig.getInstance().getMusicManager().reload();
        super.onActivityResult(requestCode, resultCode, data);
    }
}

/*
 * Shows CRBT management in one or two EveCRBTManagerView instances. When ApiSettings.getSimMode()
 * returns 2, a two-tab strip sits above a scroll screen holding views for SIM slots 0 and 1,
 * joined by SimTabListener and SimScreenListener. Otherwise one view, for the saved or default
 * slot, fills the window. The "ShowOnlineCrbt" extra selects the title and whether the options
 * menu is inflated. onDestroy releases the adapters of whichever views were created.
 */
package com.alnoto.nemo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.Window;
import android.widget.LinearLayout;

import com.alnoto.nemo.AppFlags;
import com.alnoto.nemo.R;
import com.alnoto.nemo.api.ApiSettings;
import com.alnoto.nemo.view.EveCRBTManagerView;
import com.alnoto.nemo.widget.EveScrollScreen;
import com.alnoto.nemo.widget.EveTabView;

public class EveManagerActivity extends EveBaseActivity {
   private boolean showOnlineCrbt = true;
   EveCRBTManagerView primaryManagerView = null;
   EveCRBTManagerView secondaryManagerView = null;
   int selectedTab = 0;
   EveTabView tabView;
   EveScrollScreen screenView;

   /**
    * This always passes false, so the activity opens with the mine title and an empty options
    * menu.
    */
   public static void launch(Context ctx) {
      Intent intent = new Intent();
      intent.putExtra("ShowOnlineCrbt", false);
      intent.setClass(ctx, EveManagerActivity.class);
      ctx.startActivity(intent);
   }

   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      // A missing extra defaults to true, so CRBTManagerLauncher, which sends no extras, gets the
      // online variant.
      this.showOnlineCrbt = this.getIntent().getBooleanExtra("ShowOnlineCrbt", true);
      if(this.showOnlineCrbt) {
         this.setTitle(R.string.crbt_manager_title);
      } else {
         this.setTitle(R.string.crbt_manager_title_mine);
      }

      // The primary view is created before the branch because both layouts use it and loadData is
      // called on it at the end.
      this.primaryManagerView = new EveCRBTManagerView(this, this.showOnlineCrbt);
      int simMode = ApiSettings.getSimMode();
      if(simMode == 2) {
         LinearLayout container = new LinearLayout(this);
         container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
         container.setOrientation(LinearLayout.VERTICAL);
         if(AppFlags.debugLogging) {
            Log.i("EveOnlineView", "initLayout");
         }

         LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
         this.tabView = new EveTabView(this);
         this.tabView.setLayoutParams(tabParams);
         this.tabView.addTab("sim0", this.getResources().getString(R.string.crbt_tab_sim1));
         this.tabView.addTab("sim1", this.getResources().getString(R.string.crbt_tab_sim2));
         this.tabView.setOnTabChangeListener(new SimTabListener(this));
         LinearLayout.LayoutParams screenParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
         this.screenView = new EveScrollScreen(this, null);
         this.screenView.setupScreen();
         this.secondaryManagerView = new EveCRBTManagerView(this, this.showOnlineCrbt);
         // The first tab and first screen page hold slot 0, and the second hold slot 1.
         this.primaryManagerView.setSimSlot(0);
         this.secondaryManagerView.setSimSlot(1);
         this.screenView.addView(this.primaryManagerView);
         this.screenView.addView(this.secondaryManagerView);
         this.screenView.setLayoutParams(screenParams);
         container.addView(this.tabView);
         container.addView(this.screenView);
         this.setContentView(container);
         this.screenView.setOnScreenChangeListener(new SimScreenListener(this));
      } else {
         // A savedTab of -1 falls back to ApiSettings.defaultTab.
         int simSlot = ApiSettings.savedTab;
         if(simSlot == -1) {
            simSlot = ApiSettings.defaultTab;
         }

         this.primaryManagerView.setSimSlot(simSlot);
         this.setContentView(this.primaryManagerView);
      }

      // Only the primary view loads data here, even in the two-view layout.
      this.primaryManagerView.loadData();
   }

   public boolean onCreateOptionsMenu(Menu menu) {
      if(this.showOnlineCrbt) {
         this.getMenuInflater().inflate(R.menu.crbt_manager, menu);
         return super.onCreateOptionsMenu(menu);
      } else {
         // In the non-online variant nothing is inflated and super is not called, and true is
         // still returned.
         return true;
      }
   }

   protected void onDestroy() {
      this.primaryManagerView.releaseAdapter();
      // secondaryManagerView exists only in the two-view layout, so it can be null here.
      if(this.secondaryManagerView != null) {
         this.secondaryManagerView.releaseAdapter();
      }

      super.onDestroy();
   }
}

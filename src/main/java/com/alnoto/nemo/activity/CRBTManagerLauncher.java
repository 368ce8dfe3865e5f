/*
 * A pass-through activity that starts EveManagerActivity from the application context, sets
 * AppFlags.crbtMode to manager mode and finishes at once.
 */
package com.alnoto.nemo.activity;

import android.content.Intent;
import android.os.Bundle;

import com.alnoto.nemo.AppFlags;

public class CRBTManagerLauncher extends EveBaseActivity {
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.startActivity(new Intent(AppFlags.getAppContext(), EveManagerActivity.class));
      AppFlags.crbtMode = AppFlags.CRBT_MODE_MANAGER;
      this.finish();
   }
}

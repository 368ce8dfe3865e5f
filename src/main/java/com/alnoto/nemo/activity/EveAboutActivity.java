/*
 * Shows the app's name and installed version in a centered text view built in code, with no layout
 * file.
 */
package com.alnoto.nemo.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.alnoto.nemo.R;

/**
 * About: the app's name and version.
 */
public class EveAboutActivity extends EveBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.more_about));
        // This stays empty if the package lookup fails, so the version line still shows, just
        // without a number.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText(getString(R.string.nemo_name) + "\n" + getString(R.string.about_version, version));
        setContentView(text);
    }
}

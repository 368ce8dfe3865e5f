/*
 * Shows a fixed layout under the QR code title. The screen does nothing beyond setting its title
 * and content.
 */
package com.alnoto.nemo.activity;

import android.os.Bundle;

import com.alnoto.nemo.R;

/**
 * The app's QR code, for a friend to scan and download the app.
 */
public class EveErWeiMaActivity extends EveBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.more_erweima));
        setContentView(R.layout.eve_erweima);
    }
}

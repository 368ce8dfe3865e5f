/*
 * An AlertDialog whose width adjustWindow can set to 90% of the screen.
 */
package com.alnoto.nemo.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.WindowManager;

/**
 * An alert dialog that can widen itself to most of the screen.
 */
public class CustomDialog extends AlertDialog {
    public CustomDialog(Context context) {
        super(context);
    }

    /** Call after show(): sets the window to nine tenths of the screen width. */
    public void adjustWindow() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Multiplying before dividing keeps integer precision: a 1080 px screen gives 1080 * 9 /
        // 10 = 972, whereas 9 / 10 alone would be 0.
        params.width = getContext().getResources().getDisplayMetrics().widthPixels * 9 / 10;
        getWindow().setAttributes(params);
    }
}

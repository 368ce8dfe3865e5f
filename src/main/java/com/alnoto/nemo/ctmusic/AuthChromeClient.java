/*
 * Ties the sign-in page's load progress to the activity's shared progressDialog: shown while
 * progress is below 100, dismissed at 100.
 */
package com.alnoto.nemo.ctmusic;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Shows the activity's progress dialog while a page loads.
 */
class AuthChromeClient extends WebChromeClient {
    private final CTAuthViewActivity activity;

    AuthChromeClient(CTAuthViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (newProgress < 100) {
            // Skips showing when the activity is finishing, so no dialog opens on an activity that
            // is closing, e.g. after the redirect handler called finish.
            if (!activity.progressDialog.isShowing() && !activity.isFinishing()) {
                activity.progressDialog.show();
            }
        } else if (activity.progressDialog.isShowing()) {
            activity.progressDialog.dismiss();
        }
    }
}

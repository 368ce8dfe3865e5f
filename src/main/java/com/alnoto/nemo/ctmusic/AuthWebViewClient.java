/*
 * Checks each navigation in the sign-in WebView against the activity's redirectUri and lets every
 * other URL load normally. On a match it passes the parsed parameters to the static callback,
 * closes the dialog and finishes the activity.
 */
package com.alnoto.nemo.ctmusic;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Catches the sign-in redirect, hands its parameters to the callback and closes the activity.
 */
class AuthWebViewClient extends WebViewClient {
    private final CTAuthViewActivity activity;

    AuthWebViewClient(CTAuthViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (activity.redirectUri == null || !url.startsWith(activity.redirectUri)) {
            return false;
        }
        // The token comes in the fragment; parseUrl reads the query, so the fragment joins it.
        url = url.replaceFirst("#", url.indexOf('?') >= 0 ? "&" : "?");
        if (CTAuthViewActivity.callback != null) {
            CTAuthViewActivity.callback.onComplete(CTAuthViewActivity.parseUrl(url));
        }
        if (activity.progressDialog.isShowing()) {
            activity.progressDialog.dismiss();
        }
        activity.finish();
        // Returning true keeps the WebView from loading the redirect address itself.
        return true;
    }
}

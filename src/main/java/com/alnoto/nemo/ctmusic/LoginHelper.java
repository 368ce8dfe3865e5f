/*
 * Starts CTAuthViewActivity and, when its redirect comes back, stores access_token in the static
 * loginToken that ApiSettings.login reads. The callback fires from the redirect handler on the
 * main thread.
 */
package com.alnoto.nemo.ctmusic;

import android.app.Activity;
import android.os.Bundle;

/**
 * CT sign-in: runs CTAuthViewActivity and keeps the access token it brings back.
 */
public class LoginHelper {
    public static String loginToken = null;

    public static void login(Activity activity, final ActionCallback callback) {
        CTAuthViewActivity.launch(activity, new AuthCallback() {
            @Override
            public void onComplete(Bundle values) {
                String token = values.getString("access_token");
                // A missing or empty token counts as a failure, and loginToken then keeps any
                // earlier value.
                if (token != null && token.length() != 0) {
                    loginToken = token;
                    callback.onSuccess();
                } else {
                    callback.onFailure(values.getString("error"));
                }
            }
        });
    }
}

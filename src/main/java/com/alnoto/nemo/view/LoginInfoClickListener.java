/*
 * Does nothing when a user is already signed in. Otherwise it starts LoginHelper.login. On success
 * it reads LoginHelper.loginToken, asks "user/info" for that token inside a LoadingDialog, and
 * stores the answer together with the token in userManager. A failed sign-in and a missing answer
 * both end in the same "login failed" toast.
 */
package com.alnoto.nemo.view;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.alnoto.nemo.R;
import com.alnoto.nemo.api.ApiConfig;
import com.alnoto.nemo.ctmusic.ActionCallback;
import com.alnoto.nemo.ctmusic.LoginHelper;
import com.alnoto.nemo.dialog.LoadingDialog;
import com.alnoto.nemo.widget.ToastUtil;

import org.json.JSONObject;

/**
 * The login block's tap: with nobody signed in, runs the CT sign-in, then asks the app's server
 * for the user the token belongs to and keeps that user.
 */
class LoginInfoClickListener implements View.OnClickListener {
    private final EveCtLoginInforView view;

    LoginInfoClickListener(EveCtLoginInforView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        if (view.userManager.isLoggedIn()) {
            return;
        }
        // The cast requires the view to have been created with an Activity context; any other
        // context throws here.
        final Activity activity = (Activity) view.mContext;
        LoginHelper.login(activity, new ActionCallback() {
            @Override
            public void onSuccess() {
                // Read once and captured, so the request and the later userManager.login use the
                // same token.
                final String token = LoginHelper.loginToken;
                new LoadingDialog<Void, Void, JSONObject>(activity, R.string.logging_in, 0) {
                    @Override
                    protected JSONObject doInBackground(Void... params) {
                        // Uri.encode keeps characters such as & or = in the token from splitting
                        // the query string.
                        return ApiConfig.request("user/info?token=" + Uri.encode(token));
                    }

                    @Override
                    public void onResult(JSONObject info) {
                        if (info == null) {
                            ToastUtil.makeTextRes(activity, R.string.login_failed, Toast.LENGTH_SHORT).show();
                        } else {
                            view.userManager.login(info, token);
                        }
                    }
                }.execute();
            }

            @Override
            public void onFailure(String message) {
                ToastUtil.makeTextRes(activity, R.string.login_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }
}

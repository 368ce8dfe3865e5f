/*
 * Both the call posted from the constructor and every broadcast run show. show reads userManager
 * afresh each time, so any delivered intent, whatever it carries, redraws the block from the
 * stored state.
 */
package com.alnoto.nemo.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alnoto.nemo.R;
import com.alnoto.nemo.activity.MoreActivity;
import com.alnoto.nemo.util.UserManager;

/**
 * Shows the login block's state: the signed-in user's name and picture, or the sign-in prompt.
 * It shows the stored state once the block is on screen, then again on each broadcast.
 */
class LoginStateReceiver extends BroadcastReceiver {
    private final EveCtLoginInforView view;

    LoginStateReceiver(EveCtLoginInforView view) {
        this.view = view;
        // Posted to the view's queue so the first show runs later on the main thread, outside the
        // constructor.
        view.post(new Runnable() {
            @Override
            public void run() {
                show();
            }
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        show();
    }

    void show() {
        UserManager user = view.userManager;
        if (user.isLoggedIn()) {
            view.loginStateText.setText(user.getUserName());
            // The avatar is loaded through MoreActivity.loadImage; when signed out, the default
            // picture is set directly.
            MoreActivity.loadImage(view.headerImage, user.getAvatar());
        } else {
            view.loginStateText.setText(R.string.click_to_login);
            view.headerImage.setImageResource(R.drawable.default_header);
        }
    }
}

/*
 * Gives every screen three things: a preferences store created in onCreate, title handling for
 * both standalone activities and ones embedded in a tab host, and shared dialogs. A title layout
 * goes into the window's action bar as a custom view. setSearchVisible then looks up the search
 * view inside it, so setTitleLayout must come first. checkUpdate fetches the server config on a
 * background task and lets ApiConfig store it. It then hands off to showUpgradeDialog, which reads
 * those same static fields.
 */
package com.alnoto.nemo.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alnoto.nemo.R;
import com.alnoto.nemo.api.ApiConfig;
import com.alnoto.nemo.api.UpgradeType;
import com.alnoto.nemo.dialog.LoadingDialog;
import com.alnoto.nemo.ringtone.PrefsStore;
import com.alnoto.nemo.widget.ToastUtil;

import org.json.JSONObject;

/**
 * Base of the app's screens: the title bar (the window's action bar; an embedded tab has none and
 * its host's bar shows the title) and the dialogs the screens share.
 */
public class EveBaseActivity extends Activity {
    protected int titleStyle;
    /**
     * The custom title view from the last setTitleLayout call. It is null while no layout has been
     * set or the window has no action bar.
     */
    View titleView;
    protected PrefsStore prefs;
    private ProgressDialog progressDialog;

    /** What a confirm dialog reports. */
    public interface ConfirmCallback {
        void onConfirm();

        void onCancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses can use prefs only after calling super.onCreate.
        prefs = new PrefsStore(this);
    }

    public void useDefaultTitleBar() {
        setTitleStyle(0);
    }

    public void setTitleStyle(int style) {
        titleStyle = style;
    }

    /** Shows the layout in the title bar in place of the plain title. */
    public void setTitleLayout(int style, int layoutId) {
        setTitleStyle(style);
        ActionBar bar = getActionBar();
        if (bar != null) {
            // The view is inflated without a parent because setCustomView makes the action bar its
            // parent.
            titleView = getLayoutInflater().inflate(layoutId, null);
            bar.setCustomView(titleView);
            bar.setDisplayShowCustomEnabled(true);
            // The plain title is hidden so it doesn't show beside the custom view.
            bar.setDisplayShowTitleEnabled(false);
        }
    }

    public void setTitleText(CharSequence text) {
        setTitle(text);
        // An activity embedded in a tab host has a parent, and the host's bar is the one on
        // screen, so the title is copied up to it.
        if (getParent() != null) {
            getParent().setTitle(text);
        }
    }

    public void setBackVisible(boolean visible) {
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(visible);
        }
    }

    public void setSearchVisible(boolean visible) {
        // This does nothing when there's no title layout or the layout has no view with the search
        // id.
        View search = titleView != null ? titleView.findViewById(R.id.title_search) : null;
        if (search != null) {
            search.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void showConfirmDialog(String title, String message, String okText, final ConfirmCallback callback) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // callback must be non-null. Each button calls it and the dialog then
                        // closes itself, but dismissing with the back key calls neither method.
                        callback.onConfirm();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onCancel();
                    }
                })
                .show();
    }

    public void showAlertDialog(String title, String message, String okText) {
        // A null listener means the button only closes the dialog.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(okText, null).show();
    }

    /** Shows or hides a "please wait" dialog. */
    public void showProgress(boolean show) {
        // A second show keeps the one dialog, and a hide with none shown does nothing, so calls
        // need not be exactly paired.
        if (show && progressDialog == null) {
            progressDialog = ProgressDialog.show(this, null, getString(R.string.please_wait));
        } else if (!show && progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /** Asks the server's config behind a loading dialog: offers its upgrade, or says none is out. */
    public void checkUpdate(int messageId) {
        // The request runs in doInBackground, and onResult receives its answer, which is null when
        // the server couldn't be reached.
        new LoadingDialog<Void, Void, JSONObject>(this, messageId, 0) {
            @Override
            protected JSONObject doInBackground(Void... params) {
                return ApiConfig.request("config");
            }

            @Override
            public void onResult(JSONObject config) {
                if (config == null) {
                    ToastUtil.makeTextRes(activity, R.string.check_update_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                // readConfig updates the static upgrade fields that the check below and
                // showUpgradeDialog read.
                ApiConfig.readConfig(config);
                // An upgrade needs both a type other than NONE and a URL; a config that names an
                // upgrade without a URL counts as up to date.
                if (ApiConfig.mForceUpgrade != UpgradeType.NONE && ApiConfig.upgradeUrl != null) {
                    showUpgradeDialog();
                } else {
                    ToastUtil.makeTextRes(activity, R.string.newest_version, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /** Offers ApiConfig's upgrade; a forced upgrade can't be dismissed. */
    public void showUpgradeDialog() {
        final boolean force = ApiConfig.mForceUpgrade == UpgradeType.FORCE;
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.upgrade_title)
                .setMessage(ApiConfig.upgradeDesc)
                .setCancelable(!force)
                .setPositiveButton(R.string.btn_upgrade, null);
        // A forced upgrade gets no Later button and, being non-cancelable, can't be closed with
        // back or an outside touch.
        if (!force) {
            builder.setNegativeButton(R.string.btn_later, null);
        }
        // The positive listener is set after show because getButton has no button before the
        // dialog is shown. A listener set this way stops the button from closing the dialog by
        // itself.
        final AlertDialog dialog = builder.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ApiConfig.upgradeUrl)));
                // Only an optional upgrade closes; a forced one stays over the screen after the
                // upgrade link opens.
                if (!force) {
                    dialog.dismiss();
                }
            }
        });
    }
}

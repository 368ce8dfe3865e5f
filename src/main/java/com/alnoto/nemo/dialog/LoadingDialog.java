/*
 * Wraps an AsyncTask so that the caller's activity shows a progress dialog for the task's whole
 * run. Subclasses implement doInBackground and override onResult, which gets the result on the
 * main thread only after the dialog is gone.
 */
package com.alnoto.nemo.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

/**
 * A background task that shows a progress dialog with the given message while it runs, then hands
 * its result to onResult.
 */
public abstract class LoadingDialog<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    protected Activity activity;
    private final int messageId;
    private ProgressDialog progressDialog;

    /** flags: no caller sets any; every one passes 0. */
    public LoadingDialog(Activity activity, int messageId, int flags) {
        this.activity = activity;
        this.messageId = messageId;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before doInBackground. The activity must still be showing,
        // because the dialog attaches to its window.
        progressDialog = ProgressDialog.show(activity, null, activity.getString(messageId));
    }

    @Override
    protected void onPostExecute(Result result) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        onResult(result);
    }

    public void onResult(Result result) {
    }
}

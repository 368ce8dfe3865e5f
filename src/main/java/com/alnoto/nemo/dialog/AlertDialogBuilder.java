/*
 * An AlertDialog subclass that adds nothing; the constructor only passes the context on.
 */
package com.alnoto.nemo.dialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The app's alert dialog: callers set its view, title and buttons, then show it.
 */
public class AlertDialogBuilder extends AlertDialog {
    public AlertDialogBuilder(Context context) {
        super(context);
    }
}

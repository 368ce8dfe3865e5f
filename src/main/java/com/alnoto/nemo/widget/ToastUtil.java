/*
 * Thin wrappers around Toast.makeText. The returned toast is not shown; callers must call show
 * themselves.
 */
package com.alnoto.nemo.widget;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    public static Toast makeTextRes(Context context, int resId, int duration) {
        return Toast.makeText(context, resId, duration);
    }
}

/*
 * A ViewAnimator that shows one child at a time and reports changes. setupScreen must be called
 * for the platform slide animations to be used. After it, every switch slides in from the left and
 * out to the right, whatever the direction between the two indexes. Only switches made through
 * setToScreen reach the listener.
 */
package com.alnoto.nemo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewAnimator;

/**
 * Screens side by side, one shown at a time; switching slides to the chosen one.
 */
public class EveScrollScreen extends ViewAnimator {
    public interface OnScreenChangeListener {
        void onScreenChanged(int index);
    }

    /**
     * Null until set; setToScreen checks before calling.
     */
    private OnScreenChangeListener listener;

    public EveScrollScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setupScreen() {
        setInAnimation(getContext(), android.R.anim.slide_in_left);
        setOutAnimation(getContext(), android.R.anim.slide_out_right);
    }

    public void setOnScreenChangeListener(OnScreenChangeListener listener) {
        this.listener = listener;
    }

    /** Shows screen index and tells the listener, unless it is already shown. */
    public void setToScreen(int index) {
        if (index == getDisplayedChild()) {
            return;
        }
        setDisplayedChild(index);
        if (listener != null) {
            listener.onScreenChanged(index);
        }
    }
}

/*
 * A horizontal LinearLayout of TextView tabs. addTab numbers each tab by the child count at the
 * time it is added, so tabs get 0, 1, 2 in the order they were added. currentTab holds the
 * selected index, and -1 means none yet. selectTab redraws every tab, while setCurrentTab also
 * notifies the listener. For example, with three tabs a tap on the third calls setCurrentTab(2),
 * which bolds it, resets the others, and reports 2. A second tap on it changes nothing.
 */
package com.alnoto.nemo.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of text tabs; tapping one selects it and tells the listener.
 */
public class EveTabView extends LinearLayout {
    public interface OnTabChangeListener {
        void onTabChanged(int index);
    }

    private OnTabChangeListener listener;
    private int currentTab = -1;

    public EveTabView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public void addTab(String tag, String label) {
        // Captured before addView, so the click handler refers to this tab's final position.
        final int index = getChildCount();
        TextView tab = new TextView(getContext());
        tab.setTag(tag);
        tab.setText(label);
        tab.setGravity(Gravity.CENTER);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentTab(index);
            }
        });
        // Zero width with weight 1 gives every tab an equal share of the row.
        addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        if (currentTab == -1) {
            // The first tab added becomes selected without notifying the listener, since selectTab
            // is called directly.
            selectTab(0);
        }
    }

    public void setOnTabChangeListener(OnTabChangeListener listener) {
        this.listener = listener;
    }

    /** Selects the tab and tells the listener, unless it is already selected. */
    public void setCurrentTab(int index) {
        if (index == currentTab) {
            return;
        }
        selectTab(index);
        if (listener != null) {
            listener.onTabChanged(index);
        }
    }

    private void selectTab(int index) {
        currentTab = index;
        for (int i = 0; i < getChildCount(); i++) {
            // The cast assumes every child was added through addTab; any other child type throws.
            TextView tab = (TextView) getChildAt(i);
            tab.setSelected(i == index);
            tab.setTypeface(null, i == index ? Typeface.BOLD : Typeface.NORMAL);
        }
    }
}

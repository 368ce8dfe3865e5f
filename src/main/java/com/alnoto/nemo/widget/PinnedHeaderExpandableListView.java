/*
 * An ExpandableListView with only the attribute-set constructor, so it is created by layout
 * inflation.
 */
package com.alnoto.nemo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * The ring-back-tone manager's grouped list.
 */
public class PinnedHeaderExpandableListView extends ExpandableListView {
    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

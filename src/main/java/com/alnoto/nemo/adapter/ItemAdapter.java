/*
 * Tracks selected items by id in a set, so selecting an id twice keeps one entry and deselecting
 * an unselected id changes nothing.
 */
package com.alnoto.nemo.adapter;

import com.alnoto.nemo.widget.EveListItem;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps which of its list items are selected; EveListItem tells it when a checkbox changes.
 */
public class ItemAdapter<T> {
    public final Set<Long> selectedIds = new HashSet<Long>();

    public void onItemSelectionChanged(EveListItem item, boolean selected) {
        if (selected) {
            selectedIds.add(item.getItemId());
        } else {
            selectedIds.remove(item.getItemId());
        }
    }
}

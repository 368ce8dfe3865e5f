/*
 * Callbacks that RingListAdapter fires from a row's order, delete and gift buttons, each carrying
 * that row's ring.
 */
package com.alnoto.nemo.adapter;

import com.alnoto.nemo.media.RingWrapper;

/**
 * What the ring-back-tone list's row buttons ask for.
 */
public interface AdapterListener {
    void onOrder(RingWrapper song);

    void onDelete(RingWrapper song);

    void onGift(RingWrapper song);
}

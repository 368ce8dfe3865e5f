/*
 * Adds one field, user, to LocalRingItem's id, name, artist and URL.
 */
package com.alnoto.nemo.ctmusic;

import com.alnoto.nemo.data.LocalRingItem;

/**
 * A ring-back tone the user owns, as the China Telecom platform lists it: a listed ring and its user.
 */
public class CtRingItem extends LocalRingItem {
    public String user;
}

/*
 * A plain data holder; RingWrapper copies altId into both its altId and its ringCode.
 */
package com.alnoto.nemo.data;

/**
 * A ring-back tone the user owns, as the China Mobile platform lists it.
 */
public class LocalRingItem {
    public String altId;
    public String name;
    public String artist;
    public String url;
}

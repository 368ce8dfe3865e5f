package com.alnoto.nemo.ctmusic;

/**
 * A ring-back tone the user owns, as the China Telecom platform lists it.
 */
public class CtRingItem {
    public String altId;
    public String name;
    public String artist;
    public String url;
    public String user;
}

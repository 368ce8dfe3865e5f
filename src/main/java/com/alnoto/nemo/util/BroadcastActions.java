/*
 * Broadcast action strings; UserManager.login sends LOGIN_STATE_ACTION, and PrefKeys.ACTION_LOGOUT
 * reuses it.
 */
package com.alnoto.nemo.util;

/**
 * Broadcasts that refresh the login block.
 */
public class BroadcastActions {
    public static final String LOGIN_STATE_ACTION = "com.alnoto.nemo.LOGIN_STATE";
    public static final String USER_INFO_ACTION = "com.alnoto.nemo.USER_INFO";
}

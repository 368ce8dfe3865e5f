/*
 * Constant strings used by UserManager and the code that reads the user's state. The login flag,
 * logged-out flag, id, name and token are keys in PrefsStore. ACTION_LOGOUT reuses
 * LOGIN_STATE_ACTION, so login and logout share one broadcast action.
 */
package com.alnoto.nemo.ringtone;

import com.alnoto.nemo.util.BroadcastActions;

/**
 * Keys of the app's stored settings, and the logout broadcast.
 */
public class PrefKeys {
    /** Also the action of the broadcast sent on login. */
    public static final String KEY_LOGIN = "com.alnoto.nemo.login";
    public static final String KEY_LOGGED_OUT = "com.alnoto.nemo.logged_out";
    public static final String KEY_USER_ID = "com.alnoto.nemo.user_id";
    public static final String KEY_USER_NAME = "com.alnoto.nemo.user_name";
    public static final String KEY_USER_TOKEN = "com.alnoto.nemo.user_token";
    /** The login block's state broadcast: a logout is a change of login state. */
    public static final String ACTION_LOGOUT = BroadcastActions.LOGIN_STATE_ACTION;
}

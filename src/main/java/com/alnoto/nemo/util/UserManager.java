/*
 * Reads and writes the signed-in user in PrefsStore: flags and fields go under PrefKeys, and the
 * raw server JSON goes under KEY_USER_INFO. login writes everything in one batch, commits it, and
 * only then broadcasts, so receivers that read the prefs see the new user. The getters return
 * defaults when nothing is stored.
 */
package com.alnoto.nemo.util;

import android.content.Context;
import android.content.Intent;

import com.alnoto.nemo.ringtone.PrefKeys;
import com.alnoto.nemo.ringtone.PrefsStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user, kept in the app's prefs under the keys the More tab reads and clears.
 */
public class UserManager {
    /** The user's info as the server gave it. */
    static final String KEY_USER_INFO = "CheckUserInfo";

    private final Context context;
    private final PrefsStore prefs;

    public UserManager(Context context) {
        this.context = context;
        prefs = new PrefsStore(context);
    }

    public boolean isLoggedIn() {
        return prefs.getBoolean(PrefKeys.KEY_LOGIN, false);
    }

    public String getUserName() {
        return prefs.getString(PrefKeys.KEY_USER_NAME, null);
    }

    /** The sign-in token the server knows the user by; empty when nobody is signed in. */
    public String getToken() {
        return prefs.getString(PrefKeys.KEY_USER_TOKEN, "");
    }

    /** The address of the user's picture; null, or the text "null", when there is none. */
    public String getAvatar() {
        try {
            // The stored info is the JSONObject's text written by login. With nothing stored, "{}"
            // parses to an empty object and the null fallback applies.
            return new JSONObject(prefs.getString(KEY_USER_INFO, "{}")).optString("avatar", null);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Keeps the user the server named for the sign-in token, then tells the More tab and the login block. */
    public void login(JSONObject info, String token) {
        prefs.putBoolean(PrefKeys.KEY_LOGIN, true);
        prefs.putBoolean(PrefKeys.KEY_LOGGED_OUT, false);
        prefs.putObject(KEY_USER_INFO, info);
        // optString gives an empty string for a missing id or name, so a login always writes both
        // keys.
        prefs.putString(PrefKeys.KEY_USER_ID, info.optString("id"));
        prefs.putString(PrefKeys.KEY_USER_NAME, info.optString("name"));
        prefs.putString(PrefKeys.KEY_USER_TOKEN, token);
        prefs.commit();
        // Two broadcasts go out: one whose action is the KEY_LOGIN text, and the login-state
        // action that refreshes the login block.
        context.sendBroadcast(new Intent(PrefKeys.KEY_LOGIN));
        context.sendBroadcast(new Intent(BroadcastActions.LOGIN_STATE_ACTION));
    }
}

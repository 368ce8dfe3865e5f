/*
 * Wraps the private "nemo" SharedPreferences. Reads go straight to it, while writes pile up in one
 * lazily made Editor until commit() saves them together and drops that editor. Callers chain the
 * puts and must end with commit(), or nothing is saved.
 */
package com.alnoto.nemo.ringtone;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences. The put methods collect changes and return the store, so that commit()
 * can follow.
 */
public class PrefsStore {
    private final SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public PrefsStore(Context context) {
        prefs = context.getSharedPreferences("nemo", Context.MODE_PRIVATE);
    }

    /**
     * One editor is reused across puts, so a whole chain of them lands in a single commit.
     */
    private SharedPreferences.Editor edit() {
        if (editor == null) {
            editor = prefs.edit();
        }
        return editor;
    }

    public boolean commit() {
        // commit() writes synchronously and returns false when the write fails. The editor is
        // dropped either way, so the next put starts a fresh batch.
        boolean ok = edit().commit();
        editor = null;
        return ok;
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public long getLong(String key, long def) {
        return prefs.getLong(key, def);
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public PrefsStore putBoolean(String key, boolean value) {
        edit().putBoolean(key, value);
        return this;
    }

    public PrefsStore putInt(String key, int value) {
        edit().putInt(key, value);
        return this;
    }

    public PrefsStore putLong(String key, long value) {
        edit().putLong(key, value);
        return this;
    }

    public PrefsStore putString(String key, String value) {
        edit().putString(key, value);
        return this;
    }

    /** Keeps the value as its text; null removes the key. */
    public PrefsStore putObject(String key, Object value) {
        edit().putString(key, value == null ? null : value.toString());
        return this;
    }
}

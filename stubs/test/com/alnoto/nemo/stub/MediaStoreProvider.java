/*
 * Stand-in for Android's media store (the MediaProvider behind authority "media"), which
 * Robolectric lacks. Tests register it with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, "media"). It keeps audio rows in an
 * in-memory SQLite table with the columns RingWrapper reads and RingtoneUtils writes, and answers
 * content://media/<volume>/audio/media[/<id>] for both volumes.
 */
package com.alnoto.nemo.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // No file name, so rows last only while this provider lives; Android's media store keeps
        // them on disk.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, _data TEXT,"
                        + " title TEXT, artist TEXT, album TEXT, duration INTEGER, _size INTEGER, mime_type TEXT,"
                        + " is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0,"
                        + " is_alarm INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    // Only content://media/<volume>/audio/media[/<id>] is served.
    private static boolean isAudio(Uri uri) {
        List<String> s = uri.getPathSegments();
        return s.size() >= 3 && s.get(1).equals("audio") && s.get(2).equals("media");
    }

    // The volume, and the row id when the URI names one, narrow the caller's selection.
    private static String where(Uri uri, String selection) {
        String w = "volume=?" + (uri.getPathSegments().size() > 3 ? " AND _id=?" : "");
        return selection == null ? w : w + " AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        List<String> s = uri.getPathSegments();
        List<String> a = new ArrayList<String>(s.subList(0, 1));
        if (s.size() > 3) {
            a.add(s.get(3));
        }
        if (selectionArgs != null) {
            a.addAll(Arrays.asList(selectionArgs));
        }
        return a.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!isAudio(uri)) {
            return null;
        }
        return helper.getReadableDatabase().query("audio", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        if (!isAudio(uri)) {
            return null;
        }
        if (uri.getPathSegments().size() == 3) {
            return "vnd.android.cursor.dir/audio";
        }
        Cursor c = query(uri, new String[] { "mime_type" }, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!isAudio(uri)) {
            return null;
        }
        ContentValues v = new ContentValues(values);
        v.put("volume", uri.getPathSegments().get(0));
        long id = helper.getWritableDatabase().insert("audio", null, v);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!isAudio(uri)) {
            return 0;
        }
        return helper.getWritableDatabase().update("audio", values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!isAudio(uri)) {
            return 0;
        }
        return helper.getWritableDatabase().delete("audio", where(uri, selection), args(uri, selectionArgs));
    }
}

/*
 * Caches local songs keyed by file path, so each path has one row and a later save replaces it
 * whole. reload copies media store rows in as they first appear and never overwrites an existing
 * row, which keeps tags written through save. query turns rows back into RingWrapper objects
 * through readFromCursor, which finds each column by the media store names used here.
 */
package com.alnoto.nemo.media;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.MediaStore;

import java.util.ArrayList;

/**
 * The app's own table of local songs, one row per file, holding the tags the app worked out for
 * them (RingWrapper.saveTags). Its columns carry the media store's names, so RingWrapper reads a
 * row the same way.
 */
public class SongDatabase extends SQLiteOpenHelper {
    public static final String TABLE = "songs";
    public static final String FOLDER = "folder";
    public static final String TYPE = "type";
    public static final String ONLINE_SONGID = "online_songid";

    /**
     * Kept only for reload's content resolver.
     */
    private final Context context;

    public SongDatabase(Context context) {
        super(context, "songs.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // DATA is the primary key, so two rows never share a path. _ID holds the media store id,
        // not a key of this table.
        db.execSQL("CREATE TABLE " + TABLE + " (" + MediaStore.Audio.Media.DATA + " TEXT PRIMARY KEY, "
                + MediaStore.Audio.Media._ID + " INTEGER, " + FOLDER + " TEXT, "
                + MediaStore.Audio.Media.TITLE + " TEXT, " + MediaStore.Audio.Media.ARTIST + " TEXT, "
                + MediaStore.Audio.Media.ALBUM + " TEXT, " + MediaStore.Audio.Media.DURATION + " INTEGER, "
                + MediaStore.Audio.Media.SIZE + " INTEGER, " + TYPE + " INTEGER, " + ONLINE_SONGID + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The songs whose rows match selection (with ? parameters), in the given order. */
    public ArrayList<RingWrapper> query(String selection, String[] selectionArgs, String orderBy) {
        ArrayList<RingWrapper> songs = new ArrayList<RingWrapper>();
        // Null columns selects every column, which covers PROJECTION plus TYPE and ONLINE_SONGID.
        // FOLDER is stored but never read back, because readFromCursor derives folder from the
        // path.
        Cursor c = getReadableDatabase().query(TABLE, null, selection, selectionArgs, null, null, orderBy);
        try {
            while (c.moveToNext()) {
                RingWrapper song = new RingWrapper();
                song.readFromCursor(c);
                songs.add(song);
            }
        } finally {
            c.close();
        }
        return songs;
    }

    /** Writes the song's row, replacing the one for the same path. */
    public void save(RingWrapper song) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.DATA, song.path);
        v.put(MediaStore.Audio.Media._ID, song.mediaStoreId);
        v.put(FOLDER, song.folder);
        v.put(MediaStore.Audio.Media.TITLE, song.title);
        v.put(MediaStore.Audio.Media.ARTIST, song.artist);
        v.put(MediaStore.Audio.Media.ALBUM, song.album);
        v.put(MediaStore.Audio.Media.DURATION, song.duration);
        v.put(MediaStore.Audio.Media.SIZE, song.size);
        v.put(TYPE, song.type);
        v.put(ONLINE_SONGID, song.onlineSongId);
        // CONFLICT_REPLACE removes the row with the same path and inserts this one. Fields left
        // null or 0 on the song therefore overwrite whatever was saved before.
        getWritableDatabase().insertWithOnConflict(TABLE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Adds the media store's songs that the table doesn't hold yet; rows with saved tags stay. */
    public void reload() {
        // Asks only for PROJECTION's columns, so songs new to the table start with type 0 and a
        // null online id.
        Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                RingWrapper.PROJECTION, null, null, null);
        // A null cursor leaves the table unchanged.
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                RingWrapper song = new RingWrapper();
                song.readFromCursor(c);
                // One lookup per media file: a path already in the table is skipped, so a row
                // saved with the app's own tags is never reset to the media store's.
                if (query(MediaStore.Audio.Media.DATA + "=?", new String[] { song.path }, null).isEmpty()) {
                    save(song);
                }
            }
        } finally {
            c.close();
        }
    }
}

/*
 * Stores the ring box as rows of media store id, online id and content URI, with an autoincrement
 * key that keeps the order rings were added. Reads give back RingWrapper objects with only those
 * identifiers filled in. Deletes pick a row by the first identifier the ring has. Inserts and the
 * update take their column values from RingBox.toContentValues, so the columns it fills must match
 * the table made in onCreate. getRingByPath reads a different store, reached through AppConfig.
 */
package com.alnoto.nemo.media;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.MediaStore;

import com.alnoto.nemo.AppConfig;
import com.alnoto.nemo.ringbox.RingBox;

import java.util.ArrayList;

/**
 * The ring box's table: one row per ring in the box, with the columns RingBox.toContentValues gives.
 */
public class RingDatabase extends SQLiteOpenHelper {
    private static final String TABLE = "ringbox";

    public RingDatabase(Context context) {
        super(context, "rings.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No column is unique, so adding the same ring twice makes two rows.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, mediastore_id INTEGER, online_songid TEXT, uri TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The box's rings in the order they were added. */
    public ArrayList<RingWrapper> getRingBoxRings() {
        ArrayList<RingWrapper> rings = new ArrayList<RingWrapper>();
        // Columns come back in the order read below by index 0, 1 and 2, sorted by _id, i.e. the
        // order they were added.
        Cursor c = getReadableDatabase().query(TABLE, new String[] { "mediastore_id", "online_songid", "uri" }, null, null, null, null, "_id");
        try {
            while (c.moveToNext()) {
                RingWrapper ring = new RingWrapper();
                ring.mediaStoreId = c.getLong(0);
                // id mirrors the media id, as readFromCursor does for media store rows. A ring
                // known only by URI or online id gets 0, because a NULL column reads as 0.
                ring.id = ring.mediaStoreId;
                ring.onlineSongId = c.getString(1);
                ring.uri = c.getString(2);
                rings.add(ring);
            }
        } finally {
            c.close();
        }
        return rings;
    }

    public void addRingBoxRing(RingWrapper ring) {
        getWritableDatabase().insert(TABLE, null, RingBox.toContentValues(ring));
    }

    public void addRingBoxRings(ArrayList<RingWrapper> rings) {
        SQLiteDatabase db = getWritableDatabase();
        // If an exception escapes mid-loop, endTransaction runs without setTransactionSuccessful
        // and rolls back the rows already inserted. All inserts also share one commit.
        db.beginTransaction();
        try {
            for (RingWrapper ring : rings) {
                db.insert(TABLE, null, RingBox.toContentValues(ring));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Deletes the ring's row, matched as RingBox matches it: by URI, else media id, else online id. */
    public void deleteRingBoxRing(RingWrapper ring) {
        // Only one rule applies: a ring with a URI is deleted by URI even if it also has a media
        // id. For example, an empty uri with mediaStoreId 42 deletes the rows with mediastore_id
        // 42. With all three identifiers unset, nothing is deleted.
        if (ring.uri != null && ring.uri.length() != 0) {
            getWritableDatabase().delete(TABLE, "uri=?", new String[] { ring.uri });
        } else if (ring.mediaStoreId != 0L) {
            getWritableDatabase().delete(TABLE, "mediastore_id=?", new String[] { String.valueOf(ring.mediaStoreId) });
        } else if (ring.onlineSongId != null) {
            getWritableDatabase().delete(TABLE, "online_songid=?", new String[] { ring.onlineSongId });
        }
    }

    /** Rewrites the row of the online ring with the same online id. */
    public void updateRingBoxRing(RingWrapper ring) {
        // Every row with this online id is rewritten, so duplicates all get the same values.
        getWritableDatabase().update(TABLE, RingBox.toContentValues(ring), "online_songid=?", new String[] { ring.onlineSongId });
    }

    /** The song the app keeps for the file at path (its media id and online id), or null. */
    public RingWrapper getRingByPath(String path) {
        // Looks the path up in the database AppConfig returns, not in the ring box table, and
        // keeps only the first match.
        ArrayList<RingWrapper> songs = AppConfig.getInstance().getDatabase().query(MediaStore.Audio.Media.DATA + "=?", new String[] { path }, null);
        return songs.isEmpty() ? null : songs.get(0);
    }
}

/*
 * Carries one sound between the app's lists, players and databases. It is filled from a cursor
 * through readFromCursor, from a server entry, from a carrier's list of owned rings, or field by
 * field by the databases. id is the list key: the media id for local songs, the numeric server id
 * for online rings, and the number passed in for owned rings. Only some of the fields cross a
 * Parcel.
 */
package com.alnoto.nemo.media;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.alnoto.nemo.AppConfig;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.data.LocalRingItem;

import java.io.File;
import java.util.Comparator;

/**
 * A ring: a local sound (a media store row) or an online ring, as the app passes it around.
 */
public class RingWrapper implements Parcelable {
    /**
     * These are exactly the columns readFromCursor looks up with getColumnIndexOrThrow; a cursor
     * missing one makes it throw IllegalArgumentException.
     */
    public static final String[] PROJECTION = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE };

    // By title, ignoring case; a missing title sorts first.
    public static final Comparator<RingWrapper> COMPARATOR = new Comparator<RingWrapper>() {
        @Override
        public int compare(RingWrapper a, RingWrapper b) {
            // Null titles become empty strings, which sort before any other title. For example,
            // null, "beta" and "Alpha" sort as null, Alpha, beta.
            String ta = a.title == null ? "" : a.title;
            String tb = b.title == null ? "" : b.title;
            return ta.compareToIgnoreCase(tb);
        }
    };

    public long id;
    public long mediaStoreId;
    public String path;
    public String folder;
    public String title;
    public String artist;
    public String album;
    // Milliseconds, as the media store keeps it.
    public long duration;
    public long size;
    // 2 for a ring downloaded from the app's server.
    public int type;
    // A content URI for a ring known only by its URI.
    public String uri;
    public String onlineSongId;
    // A ring-back tone's code and id on the carrier's platform, and its order link if it has one.
    public String ringCode;
    public String altId;
    public String orderLink;
    // The ring-back-tone manager's row state: the placeholder row's "loading"/"more", and whether
    // the number owns this online ring.
    public String subtitle;
    public boolean owned;

    public RingWrapper() {
    }

    /** An online ring: it plays from its address on the server. */
    public RingWrapper(EveCategoryEntry entry) {
        onlineSongId = entry.id;
        // The server id must be a decimal number that fits a long, e.g. "12345" gives 12345. An
        // empty or non-numeric id throws NumberFormatException here.
        id = Long.parseLong(entry.id);
        title = entry.getTitle();
        artist = entry.getArtist();
        path = entry.ringUrl;
        // The server id also serves as ring code and alternate id, so an online ring can be passed
        // to RingOrder, which sends ringCode.
        ringCode = entry.id;
        altId = entry.id;
        orderLink = entry.orderLink;
    }

    /** A ring-back tone the number owns on its carrier's platform, under the list id given. */
    public RingWrapper(LocalRingItem item, int id) {
        // id is the caller's number, not a platform id. The carrier's id goes to both altId and
        // ringCode, and mediaStoreId stays 0.
        this.id = id;
        altId = item.altId;
        ringCode = item.altId;
        title = item.name;
        artist = item.artist;
        path = item.url;
    }

    /** Whether the ring's sound is a file on the device, so it plays without the network. */
    public boolean isCached() {
        // A server URL is never a file, so an online ring counts as cached only when path names a
        // local file.
        return path != null && new File(path).isFile();
    }

    /** Reads the row at the cursor's position; the cursor holds PROJECTION's columns. */
    public void readFromCursor(Cursor c) {
        // The media id becomes both the list id and mediaStoreId.
        id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
        mediaStoreId = id;
        path = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        title = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
        artist = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
        album = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
        duration = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
        size = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
        // folder is the parent directory, e.g. /sdcard/Music/a.mp3 gives /sdcard/Music; a null
        // path leaves it null.
        folder = path == null ? null : new File(path).getParent();
        // The app's own song table adds these two.
        int i = c.getColumnIndex(SongDatabase.TYPE);
        // getColumnIndex returns -1 when the column is missing, as it is in media store cursors,
        // which leaves type and onlineSongId unchanged.
        if (i >= 0) {
            type = c.getInt(i);
        }
        i = c.getColumnIndex(SongDatabase.ONLINE_SONGID);
        if (i >= 0) {
            onlineSongId = c.getString(i);
        }
    }

    /** Keeps this song's tags in the app's song table, so later lists show them. */
    public void saveTags() {
        AppConfig.getInstance().getDatabase().save(this);
    }

    @Override
    public String toString() {
        return "RingWrapper[id=" + id + " path=" + path + " title=" + title + " uri=" + uri + " onlineSongId=" + onlineSongId + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Twelve fields are written in a fixed order that createFromParcel reads back the same
        // way, so adding a field means changing both. ringCode, altId, orderLink, subtitle and
        // owned are not written, so a parcelled copy has them null or false.
        dest.writeLong(id);
        dest.writeLong(mediaStoreId);
        dest.writeString(path);
        dest.writeString(folder);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeLong(duration);
        dest.writeLong(size);
        dest.writeInt(type);
        dest.writeString(uri);
        dest.writeString(onlineSongId);
    }

    public static final Parcelable.Creator<RingWrapper> CREATOR = new Parcelable.Creator<RingWrapper>() {
        @Override
        public RingWrapper createFromParcel(Parcel in) {
            // Must read in writeToParcel's exact order, since Parcel values carry no names.
            RingWrapper w = new RingWrapper();
            w.id = in.readLong();
            w.mediaStoreId = in.readLong();
            w.path = in.readString();
            w.folder = in.readString();
            w.title = in.readString();
            w.artist = in.readString();
            w.album = in.readString();
            w.duration = in.readLong();
            w.size = in.readLong();
            w.type = in.readInt();
            w.uri = in.readString();
            w.onlineSongId = in.readString();
            return w;
        }

        @Override
        public RingWrapper[] newArray(int size) {
            return new RingWrapper[size];
        }
    };
}

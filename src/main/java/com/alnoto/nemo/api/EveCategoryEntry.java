package com.alnoto.nemo.api;

import android.media.MediaMetadataRetriever;

/**
 * An online ring entry.
 */
public class EveCategoryEntry {
    private String title;
    private String artist;
    private String album;

    /**
     * The entry a downloaded ring file was saved from, read back from the file's own tags; null when
     * the file cannot be read or carries no title.
     */
    public static EveCategoryEntry fromPath(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            EveCategoryEntry entry = new EveCategoryEntry();
            entry.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            entry.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            entry.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            return entry.title == null ? null : entry;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }
}

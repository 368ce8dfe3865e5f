/*
 * Serves two roles: one online ring parsed from a server item, and a category that fetches such
 * rings one page at a time. For a category, the caller sets channel, type and page, then calls
 * queryPage and reads hasMore to decide whether to ask for the next page. queryPage returns the
 * server's answer synchronously, while the other callers of the same request run it in
 * doInBackground. fromPath instead rebuilds title, artist and album from a saved file's tags.
 */
package com.alnoto.nemo.api;

import android.media.MediaMetadataRetriever;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * An online ring entry, or a category of them that is read from the server page by page.
 */
public class EveCategoryEntry {
    public String id;
    private String title;
    private String artist;
    private String album;
    public String ringUrl;
    // Where the platform takes an order for this ring, relative to the server; null for none.
    public String orderLink;

    private String channel;
    private String type;
    /**
     * The page queryPage asks for. queryPage never advances it, so the caller moves it on between
     * calls.
     */
    public int page;
    /**
     * False until a page is read. A failed read keeps the value from the previous page.
     */
    private boolean more;

    /**
     * The entry a downloaded ring file was saved from, read back from the file's own tags; null when
     * the file cannot be read or carries no title.
     */
    public static EveCategoryEntry fromPath(String path) {
        // Released in finally on every path, and a failure while releasing is swallowed so it
        // cannot replace the result.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            EveCategoryEntry entry = new EveCategoryEntry();
            entry.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            entry.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            entry.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            // The title decides whether the tags count: a file with no title gives null even if it
            // has an artist or album.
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

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** Whether the server holds pages after the last one read. */
    public boolean hasMore() {
        return more;
    }

    /** Reads this category's page `page` from the server; null when it can't be had. */
    public ArrayList<EveCategoryEntry> queryPage() {
        JSONObject answer = ApiConfig.request("rings?category=" + channel + "&type=" + type + "&page=" + page);
        if (answer == null) {
            return null;
        }
        more = answer.optBoolean("hasMore");
        ArrayList<EveCategoryEntry> entries = new ArrayList<EveCategoryEntry>();
        JSONArray items = answer.optJSONArray("items");
        // A missing items array yields an empty list, which differs from the null that a failed
        // request gives.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            EveCategoryEntry entry = new EveCategoryEntry();
            entry.id = item.optString("id");
            entry.title = item.optString("title");
            entry.artist = item.optString("artist");
            // ringUrl and orderLink fall back to null when absent, while id, title and artist fall
            // back to "" through optString.
            entry.ringUrl = item.optString("ringUrl", null);
            entry.orderLink = item.optString("orderLink", null);
            entries.add(entry);
        }
        return entries;
    }
}

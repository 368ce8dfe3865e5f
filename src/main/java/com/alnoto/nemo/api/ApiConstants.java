/*
 * Fixed folders under one directory on the device's shared storage, where the app keeps scratch
 * files, cached images and music, and saved downloads.
 */
package com.alnoto.nemo.api;

import android.os.Environment;

public class ApiConstants {
    /**
     * Read once when the class loads. tempDir and the two cache folders are built from it.
     */
    private static final String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/nemo";
    // Scratch files, fetched images, and the online rings played once (by ring id).
    public static final String tempDir = ROOT + "/temp";
    public static final String imageCacheDir = ROOT + "/cache/images";
    public static final String musicCacheDir = ROOT + "/cache/music";
    // Where the app saves the rings it downloads, named "Artist - Title.ext".
    public static final String DEFAULT_DOWNLOAD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/nemo/download";
}

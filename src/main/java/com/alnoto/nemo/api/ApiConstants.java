package com.alnoto.nemo.api;

import android.os.Environment;

public class ApiConstants {
    // Where the app saves the rings it downloads, named "Artist - Title.ext".
    public static final String DEFAULT_DOWNLOAD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/nemo/download";
}

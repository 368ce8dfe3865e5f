package com.alnoto.nemo.ringtone;

import java.io.File;

public class AppUtils {
    /** A music file is valid when it is on disk and not empty. */
    public static boolean isValidMusicFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.length() > 0;
    }
}

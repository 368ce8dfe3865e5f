package com.alnoto.nemo.ctmusic;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Appends a bundle's values to a URL as an encoded query.
 */
class UrlBuilder {
    static String buildUrl(String base, Bundle params) {
        StringBuilder url = new StringBuilder(base);
        char separator = '?';
        try {
            for (String key : params.keySet()) {
                url.append(separator).append(URLEncoder.encode(key, "UTF-8"))
                        .append('=').append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
                separator = '&';
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always present on the Java platform, so this branch is not expected to run.
            throw new RuntimeException(e);
        }
        return url.toString();
    }
}

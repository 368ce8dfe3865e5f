/*
 * The outcome of LoginHelper.login; a failure's message is the redirect's error value, which may
 * be null.
 */
package com.alnoto.nemo.ctmusic;

/**
 * Tells the caller of LoginHelper.login how the CT sign-in ended.
 */
public interface ActionCallback {
    void onSuccess();

    void onFailure(String message);
}

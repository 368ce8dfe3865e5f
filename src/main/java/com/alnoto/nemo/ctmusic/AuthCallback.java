/*
 * Receives the redirect URL's parameters, fragment included, as parsed by
 * CTAuthViewActivity.parseUrl.
 */
package com.alnoto.nemo.ctmusic;

import android.os.Bundle;

/**
 * Receives the parameters of the sign-in redirect.
 */
public interface AuthCallback {
    void onComplete(Bundle values);
}

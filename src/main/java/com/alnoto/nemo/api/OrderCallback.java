/*
 * The outcome of an asynchronous platform call; a failure's message may be null.
 */
package com.alnoto.nemo.api;

/**
 * Tells the caller how an API call (session login, order) ended.
 */
public interface OrderCallback {
    void onSuccess();

    void onFailure(String message);
}

/*
 * Receives either the result or the failure of an asynchronous cache load.
 */
package com.quasavia.wibeat.sdk.cloud;

public interface CacheCallback<T> {
    void onSuccessful(T result);
    void onFail(Throwable t);
}

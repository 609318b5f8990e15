package com.dalnotra.attribution.api;

/**
 * The answer to one request, on the main thread.
 */
public interface ApiBaseListener<T> {
    void onApiFailure(String err);

    void onApiSuccess(T t);
}

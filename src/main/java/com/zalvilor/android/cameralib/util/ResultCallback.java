/*
 * Generic single-method callback that delivers a result of type T.
 */
package com.zalvilor.android.cameralib.util;

public interface ResultCallback<T> {
    void onResult(T t);
}

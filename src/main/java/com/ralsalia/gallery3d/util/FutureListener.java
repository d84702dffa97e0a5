package com.ralsalia.gallery3d.util;

/**
 * Told on the worker thread once a submitted job has finished or was cancelled.
 */
public interface FutureListener<T> {
    void onFutureDone(Future<T> future);
}

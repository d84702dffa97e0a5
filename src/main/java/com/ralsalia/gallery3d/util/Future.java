package com.ralsalia.gallery3d.util;

/**
 * The result of a job submitted to a ThreadPool. get() blocks until the job has finished.
 */
public interface Future<T> {
    T get();

    void cancel();

    boolean isDone();

    /**
     * Futures that cannot be cancelled answer false.
     */
    default boolean isCancelled() {
        return false;
    }
}

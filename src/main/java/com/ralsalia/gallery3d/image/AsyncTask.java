package com.ralsalia.gallery3d.image;

import java.util.concurrent.Executor;

/**
 * The platform AsyncTask with the executor that background work of the image and moments screens
 * shares.
 */
public abstract class AsyncTask<Params, Progress, Result>
        extends android.os.AsyncTask<Params, Progress, Result> {
    public static final Executor DEFAULT_EXECUTOR = THREAD_POOL_EXECUTOR;
}

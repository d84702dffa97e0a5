/*
 * Runs Job objects on a ThreadPoolExecutor whose threads run at background priority, wrapping each
 * job in a Worker that is at once the Runnable handed to the executor, the Future returned to the
 * caller and the JobContext passed to the job. Cancelling only sets a flag: a Worker cancelled
 * before a thread picks it up skips the job, and a running job sees the flag only by polling
 * isCancelled. When the job returns or throws, the Worker stores the value (null on a throw or a
 * skip), marks itself done, wakes threads blocked in get, and then calls the listener on the
 * worker thread. getInstance lazily creates one shared pool with the default sizes.
 */
package com.ralsalia.gallery3d.util;

import android.os.Process;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs jobs on background threads. Each submitted job gets a Future that can be cancelled; a
 * job sees the cancellation through its JobContext and may stop early.
 */
public class ThreadPool {
    private static final int CORE_POOL_SIZE = 4;
    private static final int MAX_POOL_SIZE = 8;
    private static final int KEEP_ALIVE_SECONDS = 10;

    /**
     * Created on the first getInstance call and guarded by that method's class lock.
     */
    private static ThreadPool instance;

    private final Executor executor;

    public interface Job<T> {
        T run(JobContext jc);
    }

    public interface JobContext {
        boolean isCancelled();
    }

    public ThreadPool() {
        this(CORE_POOL_SIZE, MAX_POOL_SIZE);
    }

    public ThreadPool(int coreSize, int maxSize) {
        // Jobs waiting for a thread sit in a queue with no capacity limit and run in submission
        // order.
        executor = new ThreadPoolExecutor(coreSize, maxSize, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new BackgroundThreadFactory());
    }

    /**
     * The shared pool for callers that have no application object at hand.
     */
    public static synchronized ThreadPool getInstance() {
        if (instance == null) {
            instance = new ThreadPool();
        }
        return instance;
    }

    public Executor getExecutor() {
        return executor;
    }

    public <T> Future<T> submit(Job<T> job) {
        return submit(job, null);
    }

    /**
     * The listener, when given, is told on the worker thread after the job has run.
     */
    public <T> Future<T> submit(Job<T> job, FutureListener<T> listener) {
        Worker<T> worker = new Worker<T>(job, listener);
        executor.execute(worker);
        // The same Worker object is the returned Future, so cancel on it is what the job sees
        // through its JobContext.
        return worker;
    }

    private static class Worker<T> implements Runnable, Future<T>, JobContext {
        private final Job<T> job;
        private final FutureListener<T> listener;
        /**
         * Volatile because cancel runs on the caller's thread while run and the job read the flag
         * on a worker thread without taking the lock.
         */
        private volatile boolean cancelled;
        /**
         * done and result are written and read only under the Worker's own monitor, which is also
         * the monitor get waits on.
         */
        private boolean done;
        private T result;

        Worker(Job<T> job, FutureListener<T> listener) {
            this.job = job;
            this.listener = listener;
        }

        @Override
        public void run() {
            T value = null;
            // A Worker cancelled before it starts never calls the job and completes with a null
            // result.
            if (!cancelled) {
                try {
                    value = job.run(this);
                } catch (Throwable t) {
                    // A throwing job still completes, with a null result, so get never blocks
                    // forever on it.
                    android.util.Log.w("Worker", "Exception in running a job", t);
                }
            }
            synchronized (this) {
                result = value;
                done = true;
                notifyAll();
            }
            // Called outside the lock and after done is set, so a get call from inside the
            // listener returns at once.
            if (listener != null) {
                listener.onFutureDone(this);
            }
        }

        @Override
        public synchronized T get() {
            while (!done) {
                try {
                    // An interrupt is logged and the wait resumes, so get returns only once the
                    // job has completed.
                    wait();
                } catch (InterruptedException e) {
                    android.util.Log.w("Worker", "ignore interrupt", e);
                }
            }
            return result;
        }

        @Override
        public void cancel() {
            // The running thread is not interrupted; a job stops early only if it checks
            // isCancelled.
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public synchronized boolean isDone() {
            return done;
        }
    }

    private static class BackgroundThreadFactory implements ThreadFactory {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(final Runnable r) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Set from inside the new thread because setThreadPriority applies to the
                    // thread that calls it.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    r.run();
                }
            }, "thread-pool-" + count.incrementAndGet());
            // Daemon threads do not keep the VM alive.
            thread.setDaemon(true);
            return thread;
        }
    }
}

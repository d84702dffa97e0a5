package com.dranoto.slowmo.worker;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of named looper threads. A thread is created on the first post to its name, and again
 * after it has quit. A quit runs only after the tasks already queued on the thread.
 */
public class LooperThread {

    private static final Map<String, Worker> workers = new HashMap<String, Worker>();

    private static class Worker {
        HandlerThread thread;
        Handler handler;
        Runnable quitTask;
    }

    private static Worker workerFor(final String name) {
        Worker worker = workers.get(name);
        if (worker == null) {
            final Worker created = new Worker();
            created.thread = new HandlerThread(name);
            created.thread.start();
            created.handler = new Handler(created.thread.getLooper());
            created.quitTask = new Runnable() {
                @Override
                public void run() {
                    synchronized (workers) {
                        // Tasks posted before this point are already queued and still run;
                        // later posts go to a new thread.
                        if (workers.get(name) == created) {
                            workers.remove(name);
                        }
                        created.thread.quitSafely();
                    }
                }
            };
            workers.put(name, created);
            worker = created;
        }
        return worker;
    }

    public static Handler handlerFor(String name) {
        synchronized (workers) {
            return workerFor(name).handler;
        }
    }

    public static void post(String name, Runnable task) {
        synchronized (workers) {
            workerFor(name).handler.post(task);
        }
    }

    /**
     * Quits the thread once the tasks queued so far have run.
     */
    public static void quitThread(String name) {
        synchronized (workers) {
            Worker worker = workers.get(name);
            if (worker != null) {
                worker.handler.removeCallbacks(worker.quitTask);
                worker.handler.post(worker.quitTask);
            }
        }
    }

    public static void cancelQuit(String name) {
        synchronized (workers) {
            Worker worker = workers.get(name);
            if (worker != null) {
                worker.handler.removeCallbacks(worker.quitTask);
            }
        }
    }
}

/*
 * Checks that a worker thread that LooperThread runs under a name finishes the tasks already
 * queued before it quits, and that a post after the quit starts a new thread under the same name.
 * The lists are copy-on-write because the worker adds to them while the test thread reads them.
 */
package com.dranoto.slowmo.worker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LooperThreadTest {

    @Test
    public void quitRunsTheQueuedTasksFirstAndALaterPostGetsANewThread() throws Exception {
        final String name = "test.thread";
        final List<String> ran = new CopyOnWriteArrayList<>();
        final List<Thread> threads = new CopyOnWriteArrayList<>();
        // The gate holds the first task until after quitThread has been called, so the second task
        // and the quit request are both queued behind it. The five-second timeout keeps a stuck
        // gate from hanging the run.
        final CountDownLatch gate = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(2);
        LooperThread.post(name, () -> {
            try {
                gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ran.add("first");
            threads.add(Thread.currentThread());
            done.countDown();
        });
        LooperThread.post(name, () -> {
            ran.add("second");
            done.countDown();
        });
        LooperThread.quitThread(name);
        gate.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("first", "second"), ran);
        // Joining the recorded thread shows that the quit ended the thread itself, not just the
        // work posted to it.
        threads.get(0).join(5000);
        assertFalse(threads.get(0).isAlive());

        final CountDownLatch third = new CountDownLatch(1);
        LooperThread.post(name, () -> {
            threads.add(Thread.currentThread());
            third.countDown();
        });
        assertTrue(third.await(5, TimeUnit.SECONDS));
        assertNotSame(threads.get(0), threads.get(1));
    }
}

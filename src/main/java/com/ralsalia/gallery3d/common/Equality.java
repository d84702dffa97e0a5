package com.ralsalia.gallery3d.common;

/**
 * Small checks and helpers shared by the loaders.
 */
public class Equality {

    /** Null-safe equality. */
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    /** Fails fast on a broken invariant. */
    public static void assertTrue(boolean condition) {
        if (!condition) {
            throw new AssertionError();
        }
    }

    public static int clamp(int value, int min, int max) {
        return value > max ? max : value < min ? min : value;
    }

    /**
     * Waits on the object's monitor (the caller holds it) until notified; an interrupt ends the
     * wait like a notification does, and the caller's loop decides whether to go on.
     */
    public static void waitOn(Object lock) {
        try {
            lock.wait();
        } catch (InterruptedException e) {
            android.util.Log.w("Equality", "unexpected interrupt: " + lock);
        }
    }
}

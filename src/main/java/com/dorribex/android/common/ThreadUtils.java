package com.dorribex.android.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.TimeUnit;

/**
 * ThreadUtils class is mainly for assert that it runs main UI thread or not
 */
public class ThreadUtils {
    private final static String TAG = "ThreadUtils";
    // Main handler
    public static Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Evaluated by timedWaitForCondition while the caller holds the lock.
     */
    public interface ConditionChecker {
        boolean check();
    }

    /**
     * Assert the execution is performing on a main thread
     */
    public static void assertOnMainThread() {
        assertOnThread(Looper.getMainLooper().getThread());
    }

    /**
     * Assert that a method is called on the given thread
     * @param thread thread object
     */
    public static void assertOnThread(final Thread thread) {
        // On a mismatch the failure is reported to the default uncaught handler and logged, and
        // then the process exits, so the call does not return.
        if (Thread.currentThread() != thread) {
            // Report and log stack trace for context.
            RuntimeException exception =
                    new RuntimeException("Method not called from main thread");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(
                    Thread.currentThread(), exception);

            Log.e(TAG, "assertOnUiThread() failed", exception);
            System.exit(1);
        }
    }

    /**
     * If on the main thread, run this runnable immediately. Otherwise,
     * post this runnable on main thread via handler
     * @param run runnable
     */
    public static void runOnMainThread(final Runnable run) {
        // On the main looper the runnable runs synchronously before this method returns. From any
        // other thread it is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        }
        else {
            MAIN_HANDLER.post(run);
        }
    }

    /**
     * Post a runnable to Main Thread Handler
     * @param run runnable
     */
    public static void postToMainThread(final Runnable run) {
        // Always queued, even on the main thread, so it runs after the current message finishes.
        MAIN_HANDLER.post(run);
    }

    /**
     * Wait on the lock until the condition returns true or the timeout expires
     * @param condition condition checked before each wait
     * @param timeOutMs timeout value for the loop waiting
     * @param lock lock object to wait on, must be held by the caller
     * @return the last result of the condition check
     * @throws InterruptedException
     */
    public static boolean timedWaitForCondition(
            final ConditionChecker condition,
            final long timeOutMs,
            final Object lock)
            throws InterruptedException
    {
        long waitTimeMs = timeOutMs;
        final long startNs = System.nanoTime();
        while (true) {
            final boolean conditionMet = condition.check();
            // Returning once the remaining time is zero or negative also keeps wait(0), which has
            // no timeout, from being called.
            if (conditionMet || waitTimeMs <= 0) {
                return conditionMet;
            }
            // The caller must hold the lock, or wait throws IllegalMonitorStateException. Wakeups
            // can come early, so the remaining time is recomputed from the start. For a 500 ms
            // timeout woken after 200 ms, it waits 300 ms more.
            lock.wait(waitTimeMs);
            final long elapsedTimeMs =
                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);
            waitTimeMs = timeOutMs - elapsedTimeMs;
        }
    }
}

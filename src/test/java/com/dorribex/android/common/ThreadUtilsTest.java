/*
 * Checks ThreadUtils under Robolectric, where the test thread is the main thread and posted work
 * waits until the main looper is idled.
 */
package com.dorribex.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThreadUtilsTest {

    @Test
    public void runsOnMainThreadNowOrLater() throws Exception {
        List<String> ran = new ArrayList<>();
        // Already on the main thread, so this runs at once.
        ThreadUtils.runOnMainThread(() -> ran.add("now"));
        ThreadUtils.postToMainThread(() -> ran.add("posted"));
        // From another thread the work is posted, so after the join only "now" has run.
        Thread other = new Thread(() -> ThreadUtils.runOnMainThread(() -> ran.add("from other")));
        other.start();
        other.join();
        assertEquals(List.of("now"), ran);
        shadowOf(Looper.getMainLooper()).idle();
        // Idling runs the queued tasks in the order they were posted.
        assertEquals(List.of("now", "posted", "from other"), ran);
        ThreadUtils.assertOnMainThread();
    }

    @Test
    public void timedWaitEndsWhenConditionHoldsOrTimeRunsOut() throws Exception {
        Object lock = new Object();
        boolean[] flag = {false};
        Thread setter = new Thread(() -> {
            synchronized (lock) {
                flag[0] = true;
                lock.notifyAll();
            }
        });
        // The lock is held before setter starts, so setter cannot notify until the wait releases
        // the lock, and no notification is missed.
        synchronized (lock) {
            setter.start();
            assertTrue(ThreadUtils.timedWaitForCondition(() -> flag[0], 10000, lock));
            long start = System.nanoTime();
            assertFalse(ThreadUtils.timedWaitForCondition(() -> false, 100, lock));
            // A condition that never holds returns false only after the full 100 ms timeout.
            assertTrue(System.nanoTime() - start >= 100_000_000L);
        }
        setter.join();
    }
}

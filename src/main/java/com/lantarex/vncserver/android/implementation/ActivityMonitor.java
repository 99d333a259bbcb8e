/*
 * Tracks which activity is in front by polling ActivityManager.getRunningTasks(1) every 250 ms on
 * a background thread, and reports each change of top activity to registered listeners. The thread
 * runs only while at least one listener is registered, a remote control is attached and the
 * REAL_GET_TASKS permission was granted at construction. Attaching, or adding the first listener,
 * starts it; detaching, or removing the last listener, stops it. All fields are guarded by the
 * shared CoreLock, and listener callbacks run while that lock is held, both on the polling thread
 * and on the thread calling addListener.
 */
package com.lantarex.vncserver.android.implementation;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.RemoteControl;

import java.util.HashSet;
import java.util.List;
import java.util.logging.Logger;

public class ActivityMonitor implements RemoteControlListener, Runnable {
    private static final Logger LOGGER = Logger.getLogger("com.lantarex.serversdk");
    private final HashSet<ActivityListener> listeners = new HashSet<ActivityListener>();
    private final ActivityManager activityManager;
    /**
     * Checked once at construction. Without it no thread is started, and stopMonitorThread returns
     * before touching monitorThread or lastTask.
     */
    private final boolean hasPermission;
    private final CoreLock lock;
    /**
     * True between onRemoteControlAttached and onRemoteControlDetached; addListener starts polling
     * only while it is set.
     */
    private boolean monitoring;
    /**
     * Task seen by the latest poll. Null means the next poll reports its top activity, whatever it
     * is.
     */
    private RunningTaskInfo lastTask;
    private Thread monitorThread;

    public interface ActivityListener {
        public void onTopActivityChanged(ComponentName top);
    }

    ActivityMonitor(Context context, CoreLock lock) {
        this.activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        this.lock = lock;
        hasPermission = checkPermission(context, context.getPackageManager(),
                                        "android.permission.REAL_GET_TASKS");
    }


    private static boolean checkPermission(Context context, PackageManager pm, String permission) {
        int result = pm.checkPermission(permission, context.getPackageName());
        return result == PackageManager.PERMISSION_GRANTED;
    }

    void removeAllListeners() {
        synchronized (lock) {
            stopMonitorThread();
            listeners.clear();
        }
    }

    boolean hasPermission() {
        return hasPermission;
    }

    /**
     * A listener added while others are already registered gets the last known top activity at
     * once, on the caller's thread with the lock held, so it need not wait for the next change.
     * The first listener instead starts the thread, and that thread's first poll reports to it.
     */
    void addListener(ActivityListener listener) {
        synchronized (lock) {
            boolean first = listeners.isEmpty();
            listeners.add(listener);
            if (first && monitoring) {
                startMonitorThread();
            } else {
                RunningTaskInfo task = lastTask;
                if (task != null && monitoring) {
                    listener.onTopActivityChanged(task.topActivity);
                }
            }
        }
    }

    void removeListener(ActivityListener listener) {
        synchronized (lock) {
            listeners.remove(listener);
            if (listeners.isEmpty()) {
                stopMonitorThread();
            }
        }
    }

    private void startMonitorThread() {
        if (!hasPermission) {
            LOGGER.warning("Lacking permission to monitor activities");
            return;
        }
        monitorThread = new Thread(this, "Activity monitor thread");
        monitorThread.start();
    }

    /**
     * The thread is interrupted but not joined, so the old thread finishes its current pass and
     * exits on its own.
     */
    private void stopMonitorThread() {
        if (!hasPermission) {
            return;
        }
        Thread mt = monitorThread;
        if (mt != null) {
            mt.interrupt();
        }
        monitorThread = null;
        // Cleared so a restart reports the top activity again.
        lastTask = null;
    }

    @Override
    public void run() {
        // Each pass polls and then sleeps 250 ms. The thread exits on interrupt, whether the flag
        // is seen here or the sleep throws.
        while (!Thread.interrupted()) {
            pollTopActivity();

            try {
                Thread.sleep(250);
            } catch (InterruptedException ex) {
                break;
            }
        }
    }


    /**
     * Asking for one task returns only the most recent one, whose topActivity is in front. When
     * lastTask is null, as after each start, the first result is always reported; after that only
     * a different ComponentName is reported. lastTask is replaced on every non-empty poll.
     */
    private void pollTopActivity() {
        synchronized (lock) {
            // look for changes in the running tasks (up to 1 task)
            List<RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
            if (tasks != null && !tasks.isEmpty()) {
                RunningTaskInfo task = tasks.get(0);
                if (lastTask == null || !task.topActivity.equals(lastTask.topActivity)) {
                    // notify change
                    for (ActivityListener l : listeners) {
                        l.onTopActivityChanged(task.topActivity);
                    }
                }
                lastTask = task;
            }
        }
    }

    @Override
    public void onRemoteControlAttached(RemoteControl control) {
        synchronized (lock) {
            monitoring = true;
            // The monitorThread check keeps a second attach from starting a second thread while
            // one already runs.
            if (!listeners.isEmpty() && monitorThread == null) {
                startMonitorThread();
            }
        }
    }

    @Override
    public void onRemoteControlDetached() {
        synchronized (lock) {
            monitoring = false;
            stopMonitorThread();
        }
    }
}

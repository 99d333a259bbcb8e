/*
 * Keeps the system rotation settings in line with the requested lock. Each entry point and the
 * context listener synchronize on the controller, change one input (requested lock, disabling list
 * or shown activities) and call update(). update() computes the effective lock and, when it
 * differs from the last one, posts writeSettings to the handler. writeSettings takes the same
 * monitor, so a write never overlaps an update.
 */
package com.lantarex.vncserver.android.implementation;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Surface;

import com.lantarex.vncserver.android.VncContextInformationManager;
import com.lantarex.vncserver.android.VncOrientationManager;
import com.lantarex.vncserver.android.VncOrientationManager.OrientationLockDisablingActivity;
import com.lantarex.vncserver.android.VncOrientationManager.OrientationLockDisablingActivity.OrientationLockRestriction;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Locks the orientation through the system rotation settings when the remote-control service
 * cannot. While an activity from the disabling list is on screen and restricts the requested
 * lock, the lock is lifted, and it comes back when the activity goes. The settings are written on
 * the looper's thread; unlocking restores the auto-rotate setting found before the first lock.
 * Writing them needs the WRITE_SETTINGS permission; without it the lock is only logged.
 */
class OrientationLockController implements VncContextInformationManager.Listener {
    private static final Logger LOGGER = Logger.getLogger("OrientationManager");

    private final Context context;
    private final Handler handler;
    private final VncContextInformationManager contextInfo;
    /**
     * Replaced wholesale by setDisablingActivities with a private copy, so later changes to the
     * caller's list are not seen.
     */
    private List<OrientationLockDisablingActivity> disablingActivities =
            new ArrayList<OrientationLockDisablingActivity>();
    /** The lock asked for: -1 none, 0 landscape, 1 portrait. */
    private int requestedLock = VncOrientationManager.ORIENTATION_DISABLE_LOCK;
    /** The lock written to the settings. */
    private int appliedLock = VncOrientationManager.ORIENTATION_DISABLE_LOCK;
    /**
     * True while registered with contextInfo; update() flips it so that every addListener has one
     * matching removeListener.
     */
    private boolean listening;
    /** The activities on screen at the last context change. */
    private final List<ComponentName> shownActivities = new ArrayList<ComponentName>();
    /** The auto-rotate setting before the first lock, or null while none is applied. */
    private Integer savedAutoRotate;

    OrientationLockController(Context context, Looper looper,
                              VncContextInformationManager contextInfo) {
        this.context = context;
        // Handler on the supplied looper; every settings write runs there, in the order update()
        // posted it.
        this.handler = new Handler(looper);
        this.contextInfo = contextInfo;
    }

    synchronized void setDisablingActivities(List<OrientationLockDisablingActivity> activities) {
        disablingActivities = activities == null
                ? new ArrayList<OrientationLockDisablingActivity>()
                : new ArrayList<OrientationLockDisablingActivity>(activities);
        update();
    }

    synchronized void disableLock() {
        // Each lock request only records the request; update() decides whether anything is
        // written, so asking again for the applied lock posts nothing.
        requestedLock = VncOrientationManager.ORIENTATION_DISABLE_LOCK;
        update();
    }

    synchronized void enableLandscape() {
        requestedLock = VncOrientationManager.ORIENTATION_LANDSCAPE_LOCK;
        update();
    }

    synchronized void enablePortrait() {
        requestedLock = VncOrientationManager.ORIENTATION_PORTRAIT_LOCK;
        update();
    }

    @Override
    public synchronized void contextInformationChanged(
            List<VncContextInformationManager.CapturedContextInformation> contextInformation,
            int flags) {
        shownActivities.clear();
        for (VncContextInformationManager.CapturedContextInformation info : contextInformation) {
            shownActivities.add(info.getActivity());
        }
        update();
    }

    /**
     * Whether the activity is on the list, within its version bounds, with a restriction that
     * covers the requested lock.
     */
    private boolean restricts(ComponentName activity) {
        if (activity == null) {
            return false;
        }
        for (OrientationLockDisablingActivity entry : disablingActivities) {
            // Entries match on class name only. The package name is used just for the version
            // check, and a later entry with the same name is still tried.
            if (!entry.getActivityName().equals(activity.getClassName())) {
                continue;
            }
            OrientationLockRestriction r = entry.getLockRestrictions();
            // Example: with portrait requested, a LANDSCAPE_LOCK_NOT_ALLOWED entry does not cover,
            // while ANY_ORIENTATION_LOCK_NOT_ALLOWED covers either lock.
            boolean covers = r == OrientationLockRestriction.ANY_ORIENTATION_LOCK_NOT_ALLOWED
                    || (r == OrientationLockRestriction.LANDSCAPE_LOCK_NOT_ALLOWED
                        && requestedLock == VncOrientationManager.ORIENTATION_LANDSCAPE_LOCK)
                    || (r == OrientationLockRestriction.PORTRAIT_LOCK_NOT_ALLOWED
                        && requestedLock == VncOrientationManager.ORIENTATION_PORTRAIT_LOCK);
            // Version bounds are checked last, so the package manager is queried only for entries
            // that would otherwise restrict.
            if (covers && inVersionBounds(entry, activity.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    private boolean inVersionBounds(OrientationLockDisablingActivity entry, String packageName) {
        Integer min = entry.getMinApplicablePackageVersion();
        Integer max = entry.getMaxApplicablePackageVersion();
        if (min == null && max == null) {
            return true;
        }
        long version;
        try {
            version = context.getPackageManager().getPackageInfo(packageName, 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package counts as out of bounds, so that entry does not restrict.
            return false;
        }
        // Both bounds are inclusive: with min 10 and max 20, version 20 applies and version 21
        // does not.
        return (min == null || version >= min) && (max == null || version <= max);
    }

    /** Caller holds the monitor. */
    private void update() {
        // Without a requested lock or any disabling entries, the shown activities cannot change
        // the outcome, so context updates are not needed.
        boolean wantListener = requestedLock != VncOrientationManager.ORIENTATION_DISABLE_LOCK
                && !disablingActivities.isEmpty();
        if (wantListener != listening) {
            listening = wantListener;
            if (listening) {
                contextInfo.addListener(this);
            } else {
                contextInfo.removeListener(this);
                // Forgets the last shown activities so that they cannot lift a later lock before a
                // fresh context update arrives.
                shownActivities.clear();
            }
        }
        boolean restricted = false;
        // Any single restricting activity lifts the lock for as long as it stays on screen.
        for (ComponentName activity : shownActivities) {
            restricted |= restricts(activity);
        }
        final int lock = restricted
                ? VncOrientationManager.ORIENTATION_DISABLE_LOCK : requestedLock;
        if (lock == appliedLock) {
            return;
        }
        // Set before the write runs, so later updates compare against queued writes, not completed
        // ones.
        appliedLock = lock;
        handler.post(new Runnable() {
            @Override
            public void run() {
                writeSettings(lock);
            }
        });
    }

    private synchronized void writeSettings(int lock) {
        try {
            if (lock == VncOrientationManager.ORIENTATION_DISABLE_LOCK) {
                // Restores the setting only when this controller applied a lock. The saved value
                // is then cleared so that the next lock saves the setting afresh.
                if (savedAutoRotate != null) {
                    Settings.System.putInt(context.getContentResolver(),
                            Settings.System.ACCELEROMETER_ROTATION, savedAutoRotate);
                    savedAutoRotate = null;
                }
                LOGGER.info("Orientation lock lifted");
                return;
            }
            // Saved only on the first lock, so switching from landscape to portrait keeps the
            // setting found before any lock; 1 is used when the setting is absent.
            if (savedAutoRotate == null) {
                savedAutoRotate = Settings.System.getInt(context.getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, 1);
            }
            // Auto-rotate is turned off first, then USER_ROTATION is set: ROTATION_90 for
            // landscape, ROTATION_0 for portrait.
            Settings.System.putInt(context.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, 0);
            Settings.System.putInt(context.getContentResolver(), Settings.System.USER_ROTATION,
                    lock == VncOrientationManager.ORIENTATION_LANDSCAPE_LOCK
                            ? Surface.ROTATION_90 : Surface.ROTATION_0);
            LOGGER.info("Orientation locked to "
                    + (lock == VncOrientationManager.ORIENTATION_LANDSCAPE_LOCK
                            ? "landscape" : "portrait"));
        } catch (SecurityException e) {
            LOGGER.warning("Cannot write the rotation settings: " + e.toString());
        }
    }
}

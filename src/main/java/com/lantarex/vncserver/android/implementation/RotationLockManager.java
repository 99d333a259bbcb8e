/*
 * Keeps the requested orientation lock and applies it through RemoteControl custom requests while
 * a remote control is attached. After the first failed or unanswered request it falls back to
 * OrientationLockController for good. A lock requested with no remote control is remembered and
 * applied on attach. Restore requests wait in pendingRestores until a remote control, callback
 * handler and Handler all exist; each result is then posted to the callback handler on the looper.
 * On detach or release the lock is disabled unless RCS has accepted a restore request. Public
 * state changes synchronize on this instance.
 */
package com.lantarex.vncserver.android.implementation;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteControl;

import com.lantarex.vncserver.android.VncOrientationManager;
import com.lantarex.vncserver.android.VncServerCallbackHandler;
import com.lantarex.vncserver.core.VncException;
import com.lantarex.vncserver.core.VncServerCoreErrors;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Orientation manager that forwards orientation locks to RCS and falls back
 * to the lock disabling helper when RCS fails to handle them.
 */
class RotationLockManager extends VncOrientationManager
    implements RemoteControlListener, OrientationChangeListener {
    private static final Logger LOGGER = Logger.getLogger("OrientationManager");

    private Handler handler;
    /**
     * Set from the latest restore reply. While true, detach and releaseLock leave the lock for RCS
     * to restore instead of disabling it.
     */
    private boolean restoreRequested;
    private VncServerImpl host;
    /**
     * Boxed so that null can mean no lock requested. applyLock unboxes it, so it must be non-null
     * there.
     */
    private Integer requestedLock = null;
    private List<Integer> pendingRestores = new ArrayList<Integer>();
    /**
     * Once false it is never set back to true, and every later lock goes to lockDisablingHelper.
     */
    private boolean rcsSupported = true;
    private RemoteControl remoteControl;
    private VncServerCallbackHandler callbackHandler;
    private OrientationLockController lockDisablingHelper;

    RotationLockManager(Context context, VncServerImpl host, Looper looper,
                        VncServerCallbackHandler clientListener) {
        this.host = host;
        this.callbackHandler = clientListener;
        lockDisablingHelper = new OrientationLockController(context, looper,
                                                            this.host.getContextInformationManager());
        handler = new Handler(looper);
    }

    /**
     * Disables the lock unless RCS will restore it, then drops the Handler. Without a Handler,
     * later restore requests stay queued and no restoreOrientationLockCb is posted.
     */
    synchronized void releaseLock() {
        if (!restoreRequested) {
            LOGGER.info("Disabling orientation lock at destroy");
            lockOrientation(ORIENTATION_DISABLE_LOCK);
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /** Ask RCS to restore the given orientation lock at the end of the connection.
     **/
    private synchronized boolean requestRestoreLock(int desiredLock) {
        Bundle result = sendRcsRequest(
                "com.lantarex.restoreFramebufferLock",
                desiredLock);
        boolean success = false;
        if (result != null) {
            // Bundle.getInt returns 0 for a missing key, so a reply without "err" also counts as
            // success.
            int err = result.getInt("err");
            if (err == 0) {
                success = true;
            }
        }
        if (success) {
            LOGGER.info("RCS will automatically restore rotation lock at the end of the connection");
            restoreRequested = true;
        } else {
            LOGGER.info("RCS didn't understand rotation lock restore request");
            restoreRequested = false;
        }
        return restoreRequested;
    }

    @Override
    public synchronized void restoreOrientationLockEx(final int lockValue) {
        pendingRestores.add(lockValue);
        flushPendingRestores();
    }

    /**
     * The caller must hold this instance's monitor, and both callers do. Queued values are sent in
     * order, and each posted callback carries its own lock value and result. When a precondition
     * is missing, the queue is kept for the next call or the next attach.
     */
    private void flushPendingRestores() {
        if (remoteControl != null && callbackHandler!= null && handler != null) {
            for (Integer lock: pendingRestores) {
                final boolean restored = requestRestoreLock(lock);
                // after asking RCS to restore, report this request's result to the callback handler

                handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callbackHandler.restoreOrientationLockCb(restored, lock);
                        }
                    });
            }
            pendingRestores.clear();
        } else {
            if (callbackHandler == null) {
                LOGGER.info("restoreOrientationLockCb won't happen because of null listener");
            } else if (handler == null) {
                LOGGER.info("restoreOrientationLockCb won't happen because of null handler");
            }
        }
    }

    @Override
    public synchronized void lockOrientation(int orientation) {
        requestedLock = orientation;
        if (remoteControl != null) {
            applyLock();
        }
    }

    @Override
    public void lockOrientationEx(int orientation) throws VncException
    {
        // An IllegalStateException raised while applying the lock is reported as the RCS having
        // exited.
        try {
            lockOrientation(orientation);
        } catch (IllegalStateException ex) {
            throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_RCS_EXITED);
        }
    }

    @Override
    public void setLockDisablingActivities(List<VncOrientationManager.OrientationLockDisablingActivity> appSet) throws VncException {
        lockDisablingHelper.setDisablingActivities(appSet);
    }

    @Override
    public synchronized void onRemoteControlAttached(RemoteControl control) {
        this.remoteControl = control;
        // Applies a lock that was requested before this attach.
        if (requestedLock != null) {
            applyLock();
        }
        flushPendingRestores();
    }

    @Override
    public synchronized void onRemoteControlDetached() {
        // The disable runs while remoteControl is still set, so RCS is tried first. Clearing
        // requestedLock afterwards means a later attach starts unlocked; restoreRequested is kept.
        if (!restoreRequested) {
            LOGGER.info("Disabling orientation lock on RCS termination");
            lockOrientation(ORIENTATION_DISABLE_LOCK);
        }
        requestedLock = null;
        remoteControl = null;
    }

    /**
     * Each case sends its value to RCS and stops on err 0. Otherwise it marks RCS unsupported and
     * uses the helper. Disable sends -1, and the other cases use the shape-dependent values below.
     * A value matching none of the three constants does nothing.
     */
    private void applyLock() {
        switch (requestedLock) {
        case ORIENTATION_DISABLE_LOCK:
            if (rcsSupported) {
                Bundle result = sendRcsRequest("com.lantarex.lockFramebuffer", -1);
                if (result != null) {
                    int err = result.getInt("err");
                    if (err == 0) break;
                }
                LOGGER.info("RCS failed to unlock, giving up on RCS support");
                rcsSupported = false;
            }
            lockDisablingHelper.disableLock();
            break;
        case ORIENTATION_LANDSCAPE_LOCK:
            if (rcsSupported) {
                Bundle result = sendRcsRequest("com.lantarex.lockFramebuffer",
                                               getLandscapeLockValue());
                if (result != null) {
                    int err = result.getInt("err");
                    if (err == 0) break;
                }
                LOGGER.info("RCS failed to lock, giving up on RCS support");
                rcsSupported = false;
            }
            lockDisablingHelper.enableLandscape();
            break;
        case ORIENTATION_PORTRAIT_LOCK:
            if (rcsSupported) {
                Bundle result = sendRcsRequest("com.lantarex.lockFramebuffer",
                                               getPortraitLockValue());
                if (result != null) {
                    int err = result.getInt("err");
                    if (err == 0) break;
                }
                LOGGER.info("RCS failed to lock, giving up on RCS support");
                rcsSupported = false;
            }
            lockDisablingHelper.enablePortrait();
            break;
        }
    }

    /**
     * The request carries "v" 1 and "rotation". Any exception, like a missing remote control,
     * gives null, which callers treat as failure.
     */
    private Bundle sendRcsRequest(String request, int lockValue) {
        if (remoteControl == null) {
            LOGGER.severe("Ignoring rotation change for RCS due to null pointer");
            return null;
        }
        Bundle result = null;
        Bundle arg = new Bundle();
        arg.putInt("v", 1);
        arg.putInt("rotation", lockValue);
        try {
            result = remoteControl.customClientRequest(request, arg);
        } catch (RemoteControl.ServiceExitedException ex) {
            LOGGER.info("RCS appears to have exited");
        } catch (Throwable ex) {
            LOGGER.log(Level.SEVERE, "Unexpected exception from RCS", ex);
        }
        return result;
    }

    /**
     * Values follow the current screen shape. For 1920x1080 bounds, landscape is 0 and portrait is
     * 1; for 1080x1920, landscape is 1 and portrait is 0. Null bounds are treated as taller than
     * wide.
     */
    private int getLandscapeLockValue() {
        Rect appScreenRect = host.getDesktopRect();
        if (appScreenRect == null) {
            return 1;
        }
        // A square screen counts as taller than wide: 1080x1080 gives landscape 1 and portrait 0.
        return appScreenRect.width() > appScreenRect.height() ? 0 : 1;
    }

    private int getPortraitLockValue() {
        Rect appScreenRect = host.getDesktopRect();
        if (appScreenRect == null) {
            return 0;
        }
        return appScreenRect.width() > appScreenRect.height() ? 1 : 0;
    }

    @Override
    public synchronized void onOrientationChanged(int newRotation) {
        // Only a remote control that is attached with a lock requested gets the lock applied
        // again.
        if (remoteControl != null && requestedLock != null) {
            // The lock value depends on the screen dimensions, so apply it again.
            applyLock();
        }
    }
}

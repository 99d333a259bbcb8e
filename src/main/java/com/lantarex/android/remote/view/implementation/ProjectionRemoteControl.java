package com.lantarex.android.remote.view.implementation;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteControl;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import com.lantarex.license.BaseRemoteControl;
import com.lantarex.license.ConstantCodes;
import com.lantarex.license.LicenseParser;
import com.lantarex.license.VirtualDisplayManager;

import java.util.Arrays;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of {@link BaseRemoteControl} using Android's
 * {@link android.media.projection.MediaProjection MediaProjection} API.
 */
public class ProjectionRemoteControl extends BaseRemoteControl {

    private static final Logger logger = Logger.getLogger("com.lantarex.vrcs");

    /** The last instance that requested a projection. */
    private static ProjectionRemoteControl pendingRemoteControl = null;

    /** Set while the MediaProjectionActivity request is outstanding. */
    private static boolean projectionRequestPending = false;

    /**
     * Stores the projection intent for reuse. Only kept below API level 34.
     *
     * Cleared when starting a projection with it fails.
     */
    private static Intent projectionIntent = null;

    /**
     * Guards pendingRemoteControl, projectionRequestPending and projectionIntent across all
     * instances.
     */
    private static final Object projectionLock = new Object();

    private CaptureBackend capture;

    /** Creates a capture implementation. */
    private static CaptureBackend createCapture(Context context, Object lock, Point displaySize) {
        try {
            return new MediaProjectionCapture(context, lock, displaySize);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to create screen capture implementation", e);
            logger.severe("SDK_INT: " + Build.VERSION.SDK_INT);
            logger.severe("RELEASE: " + Build.VERSION.RELEASE);
            logger.severe("SUPPORTED_ABIS: " + Arrays.toString(Build.SUPPORTED_ABIS));
            return null;
        }
    }

    /**
     * Attempt to retrieve a valid projection intent, requesting one if necessary.
     *
     * @param context The current Android context
     * @param remoteControl The requesting ProjectionRemoteControl instance
     * @return A tuple consisting of:
     *           first:  whether a suitable projection intent exists (or is being obtained); and
     *           second: an immediate projection intent if the requestor should start the
     *                   projection itself (or null if the caller should wait for
     *                   onProjectionResult).
     */
    private static Pair<Boolean, Intent> requestProjection(
            Context context, ProjectionRemoteControl remoteControl) {
        synchronized (projectionLock) {
            // Keep track of the last requestor; it receives the result of
            // the request.
            pendingRemoteControl = remoteControl;

            // A cached intent takes priority over waiting on any outstanding request.
            if (projectionIntent != null) {
                logger.info("Already have projection intent, using it");
                return Pair.create(true, projectionIntent);
            }

            // The requester is already recorded above, so the latest caller receives this shared
            // result.
            if (projectionRequestPending) {
                // Reuse the outstanding request; its result goes to the
                // latest requestor when onProjectionResult is called.
                logger.warning("Another instance is obtaining a MediaProjection, reusing request");
                return Pair.create(true, null);
            }

            Intent launchIntent = new Intent(context, MediaProjectionActivity.class);

            // Launched from a non-activity context, so a new task is needed.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Keep the request activity out of the recent tasks.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            try {
                logger.info("Requesting MediaProjection token");
                // Set before launching because onProjectionResult discards results while the flag
                // is clear. It is reset below if the launch fails.
                projectionRequestPending = true;
                context.startActivity(launchIntent);
            } catch (ActivityNotFoundException e) {
                logger.severe("Unable to find MediaProjectionActivity");
                projectionRequestPending = false;
                return Pair.create(false, null);
            }
            return Pair.create(true, null);
        }
    }

    /**
     * Called back from {@link MediaProjectionActivity} once the user has answered the
     * projection request.
     *
     * @param intent The result intent from the MediaProjection activity, or null on failure
     */
    static void onProjectionResult(Intent intent) {
        ProjectionRemoteControl remoteControl;
        synchronized (projectionLock) {
            if (!projectionRequestPending) {
                logger.severe("Unexpected MediaProjection result");
                return;
            }
            // Cleared before dispatch so a new request can be launched.
            projectionRequestPending = false;

            // From API 34 nothing is cached, so every session that finds no running projection
            // prompts the user again.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Cache the intent for reuse only below API level 34.
                projectionIntent = intent;
            }

            remoteControl = pendingRemoteControl;
            if (remoteControl == null) {
                logger.warning("Stale MediaProjection result");
                return;
            }
        }
        // Called outside projectionLock. stop() holds the instance lock and then takes
        // projectionLock, so nesting the opposite way here could deadlock. A failed start drops
        // the cached intent, so the next attempt prompts anew.
        if (!remoteControl.handleProjectionIntent(intent)) clearProjectionIntent();
    }

    private static void clearProjectionIntent() {
        synchronized (projectionLock) {
            projectionIntent = null;
        }
    }

    /**
     * True only if no later instance has taken over as requester.
     */
    private static boolean unregisterPending(ProjectionRemoteControl remoteControl) {
        synchronized (projectionLock) {
            if (pendingRemoteControl == remoteControl) {
                pendingRemoteControl = null;
                return true;
            }
        }
        return false;
    }

    public static boolean isAvailable(Context context) {
        // Probes with a throwaway lock and an empty size; this succeeds if the constructor does
        // not throw.
        return createCapture(context, new Object(), new Point()) != null;
    }

    public static Bundle handleCustomRequest(Context context, String request, Bundle params) {
        // The request must be non-null. Any other request yields null.
        if (request.equals("com.lantarex.injectionSupport")) {
            Bundle result = new Bundle();
            result.putBoolean("motion", false);
            result.putBoolean("key", false);
            return result;
        }
        return null;
    }

    public ProjectionRemoteControl(
            Context context,
            RemoteControl.ICallbacks callbacks,
            RemoteControl.ICustomCallbacks customCallbacks)
            throws RemoteControl.RemoteControlException, SecurityException {
        super(logger, context, callbacks, customCallbacks);
    }

    public void startCapture() {
        if (!isLicensed()) {
            // In this class, status 3 reports failure and 0 reports success.
            callbacks.connectionStatus(3);
            return;
        }

        // Passing this as the lock makes the backend's stop notification share this instance's
        // monitor.
        capture = createCapture(context, this, displaySize);
        if (capture == null) {
            callbacks.connectionStatus(3);
            return;
        }

        // A running projection is reused without becoming pendingRemoteControl, so stop() on this
        // instance leaves it running.
        if (VirtualDisplayManager.isRunning()) {
            logger.info("Already have MediaProjection token, no need to request again");
            callbacks.connectionStatus(0);
            return;
        }

        final Pair<Boolean, Intent> launchData = requestProjection(context, this);
        if (!launchData.first) {
            callbacks.connectionStatus(3);
            return;
        }

        // A cached intent is used at once. startProjection has already reported failure, so only
        // the cache needs clearing.
        if (launchData.second != null
                && !startProjection(launchData.second)) clearProjectionIntent();

        // Otherwise we're waiting for a notification from onProjectionResult.
    }

    @Override
    public synchronized void stop() {
        super.stop();

        // Stop the projection if this instance was the last requester.
        if (unregisterPending(this)) {
            // Only the latest requester stops the projection shared by all instances.
            VirtualDisplayManager.stop();
        }
    }

    private synchronized boolean handleProjectionIntent(Intent intent) {
        if (intent == null) {
            logger.info("MediaProjection activity request failed");
            callbacks.connectionStatus(3);
            return false;
        }
        logger.info("MediaProjection activity request succeeded");
        return startProjection(intent);
    }

    private synchronized boolean startProjection(Intent intent) {
        logger.info("Starting MediaProjection");
        VirtualDisplayManager.start(context, intent);

        // Success is judged by isRunning after start, not by any return value.
        final boolean started = VirtualDisplayManager.isRunning();
        if (!started) {
            logger.severe("MediaProjection failed to start");
            callbacks.connectionStatus(3);
        } else callbacks.connectionStatus(0);
        return started;
    }

    // @{
    // BaseRemoteControl overrides

    /** {@inheritDoc} */
    @Override
    protected int getFrameBufferSize() throws RemoteControl.FrameBufferUnavailableException {
        // startCapture leaves capture null when unlicensed, so this check also guards the
        // dereference below.
        if (!isLicensed())
            throw new RemoteControl.FrameBufferUnavailableException();

        return capture.getFrameSize(deviceInfo);
    }

    /** {@inheritDoc} */
    @Override
    protected void releaseCapture() {
        try {
            capture.release();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "RemoteControl: exception", e);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void attachMemoryFile() throws RemoteControl.FrameBufferUnavailableException {
        capture.setBuffer(memoryFile, memoryFile.length());
    }

    /**
     * Capture the contents of the display to the frame buffer
     *
     * @return The status code from the {@link CaptureBackend}, 0 on success
     */
    @Override
    protected synchronized int captureFrame() {
        return capture.captureFrame(frameWidth, frameHeight);
    }

    /** {@inheritDoc} */
    @Override
    protected synchronized void fillDeviceInfo() {
        capture.fillDeviceInfo(deviceInfo, frameWidth, frameHeight);
    }

    /**
     * Disabled as input is not supported.
     *
     * {@inheritDoc}
     */
    @Override
    public synchronized void handleKeyEvent(KeyEvent event)
            throws RemoteControl.ServiceExitedException {}

    /**
     * Disabled as input is not supported.
     *
     * {@inheritDoc}
     */
    @Override
    public synchronized void handleMotionEvent(MotionEvent event)
            throws RemoteControl.ServiceExitedException {}

    /**
     * Facilitate downscale to desired size.
     *
     * {@inheritDoc}
     */
    @Override
    protected synchronized int validateSize(final int width, final int height) {
        return capture.validateSize(width, height);
    }

    /** {@inheritDoc} */
    @Override
    protected synchronized int getRotationSupport(int displayId) {
        return 6;
    }

    /** {@inheritDoc} */
    @Override
    protected synchronized int getPixelFormat() {
        return 6;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int setSurface(Surface surface) {
        return capture.setSurface(surface);
    }

    /** {@inheritDoc} */
    @Override
    protected void setRotation() {
        capture.setRotation(rotation);
    }

    @Override
    protected boolean supportsFeature(Set<LicenseParser> licenses) {
        for (LicenseParser license : licenses) {
            for (int feature : license.getProvides()) {
                 // Returns on the first license providing REMOTE_VIEW. An empty set yields false.
                 if (feature == ConstantCodes.REMOTE_VIEW.getFeatureId()) {
                     return true;
                 }
            }
        }
        return false;
    }

    @Override
    protected String getServiceName() {
        return "RVS";
    }

    // @} end BaseRemoteControl overrides.
}

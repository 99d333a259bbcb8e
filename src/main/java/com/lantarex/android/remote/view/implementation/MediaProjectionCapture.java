package com.lantarex.android.remote.view.implementation;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.MemoryFile;
import android.os.RemoteControl;
import android.view.Surface;

import com.lantarex.license.MediaProjectionClient;
import com.lantarex.license.RemoteDisplay;
import com.lantarex.license.VirtualDisplayManager;

import java.util.logging.Level;
import java.util.logging.Logger;

/** MediaProjection variant of CaptureBackend. */
class MediaProjectionCapture
        implements CaptureBackend,
                MediaProjectionClient.StopListener {
    protected RemoteDisplay capturer;
    protected RemoteDisplay.MemoryFileHolder memoryFileHolder;
    protected Context context;
    protected Object lock;

    /*
     * True when the MediaProjection has indicated it is no longer usable. This is set by
     * onStop().
     */
    protected boolean projectionStopped = false;

    /** Last requested rotation. */
    protected int rotation;

    /** Last requested capture size. */
    protected Point captureSize;

    /** The device display size. */
    protected Point displaySize;

    /** Capture disabled if direct capture is configured. */
    protected boolean directCapture;

    /** Size of the attached memory file. */
    protected int memoryFileSize;

    // @{
    /** When applying capture size, these values represent the last applied rotation and size
    applied. */
    protected int lastRotation;
    protected Point lastCaptureSize;
    // @}

    /** When set, capture ignores the rotation. */
    protected boolean ignoreRotation;

    protected static final Logger logger = Logger.getLogger("com.lantarex.vrcs");

    MediaProjectionCapture(Context context, Object lock, Point displaySize) {
        this.context = context;
        this.lock = lock;
        this.displaySize = displaySize;
        this.captureSize = new Point();
        this.lastCaptureSize = new Point();
        // -1 never matches a Surface rotation, so the first comparison in applyCaptureSize fails.
        this.lastRotation = -1;
        this.rotation = Surface.ROTATION_0;
        this.ignoreRotation = false;
        // Created once and kept when the capturer is released, so a memory file from setBuffer
        // survives a capturer restart.
        this.memoryFileHolder = new RemoteDisplay.MemoryFileHolder();
    }

    /** Apply the last size and rotation. */
    private int applyCaptureSize() {
        Point captureSize = new Point(this.captureSize);
        // A zero width or height means use the display size. With ignoreRotation set and a 90 or
        // 270 rotation (odd value), the axes swap: 1080x2400 becomes 2400x1080.
        if (captureSize.x == 0 || captureSize.y == 0) {
            if (ignoreRotation && (rotation & 1) != 0)
                captureSize.set(displaySize.y, displaySize.x);
            else captureSize.set(displaySize.x, displaySize.y);
        }

        int actualRotation = ignoreRotation ? Surface.ROTATION_0 : this.rotation;
        // Rotations 180 degrees apart give the same dimensions, but the capturer must still turn
        // its frames, so only the same rotation counts as unchanged.
        if (capturer != null
                && lastRotation == actualRotation
                && lastCaptureSize.equals(captureSize.x, captureSize.y)) {
            // Nothing changed since last call, already setup
            return 0;
        }

        try {
            // Reset direct capture on every (re)configuration
            directCapture = false;
            // An existing capturer is reconfigured and restarted rather than rebuilt.
            if (capturer != null) {
                capturer.setWidth(captureSize.x);
                capturer.setHeight(captureSize.y);
                capturer.setRotation(actualRotation);
                capturer.startCapture(true);
            } else {
                capturer =
                        new RemoteDisplay(
                                context,
                                lock,
                                new VirtualDisplayManager(context, this),
                                memoryFileHolder);
                capturer.setWidth(captureSize.x);
                capturer.setHeight(captureSize.y);
                capturer.setRotation(actualRotation);
                capturer.start();
            }
            // Recorded only after success, so a failed setup is retried on the next call.
            lastCaptureSize.set(captureSize.x, captureSize.y);
            lastRotation = actualRotation;
            return 0;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error setting up capture", e);
            // Nulls capturer, so the next call builds a new RemoteDisplay.
            release();
            return 4;
        }
    }

    // @{
    // CaptureBackend interface.

    /** {@inheritDoc} */
    @Override
    public int getFrameSize(RemoteControl.DeviceInfo outDeviceInfo) {
        PixelFormat pf = new PixelFormat();
        PixelFormat.getPixelFormatInfo(PixelFormat.RGBA_8888, pf);
        // Sized from the display, not the requested capture size, with 4 bytes per RGBA_8888
        // pixel: 1080x2400 gives 10,368,000.
        return displaySize.y * displaySize.x * pf.bytesPerPixel;
    }

    /** {@inheritDoc} */
    @Override
    public void setBuffer(MemoryFile buffer, int existingBufferSize) {
        memoryFileHolder.setMemoryFile(buffer);
        memoryFileSize = existingBufferSize;
    }

    /** {@inheritDoc} */
    @Override
    public int captureFrame(int width, int height) {
        // Nothing here resets projectionStopped, so every call after the projection ends fails
        // with 4.
        if (projectionStopped) {
            logger.info("Media Projection stopped, stopping capture");
            release();
            return 4;
        }

        captureSize.set(width, height);
        int status = applyCaptureSize();
        if (status != 0) return status;

        // While a direct surface is set, frames go to that surface and nothing is copied into the
        // memory file.
        if (directCapture) return 0;

        try {
            capturer.captureFrame(false);
            return 0;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception capturing", e);
            release();
            return 4;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void fillDeviceInfo(RemoteControl.DeviceInfo outDeviceInfo, int width, int height) {
        // Dereferences capturer, so this is valid only after applyCaptureSize has succeeded.
        outDeviceInfo.frameBufferRotation = capturer.getRotation();
        outDeviceInfo.frameBufferWidth = capturer.getBufferWidth();
        outDeviceInfo.frameBufferHeight = capturer.getBufferHeight();
        outDeviceInfo.frameBufferFormat = capturer.getPixelFormat();
        outDeviceInfo.frameBufferStride = capturer.getBufferStride();
        outDeviceInfo.frameBufferSize =
                memoryFileHolder.getMemoryFile() != null ? memoryFileHolder.getMemoryFile().length() : 0;
    }

    /** {@inheritDoc} */
    @Override
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /** {@inheritDoc} */
    @Override
    public int setSurface(Surface surface) {
        int ret = 4;

        if (capturer == null) {
            logger.severe("Cannot set direct capture surface -- invalid state");
            if (surface == null) {
                // Clearing the surface needs no capturer
                ret = 0;
            }

            return ret;
        }

        capturer.setSurface(surface);
        // A non-null surface suppresses memory-file capture until it is cleared with null or the
        // capture is reconfigured.
        directCapture = surface != null;
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public void release() {
        if (capturer != null) {
            capturer.stop();
            capturer = null;
        }
        memoryFileSize = 0;
    }

    /** {@inheritDoc} */
    @Override
    public int validateSize(final int width, final int height) {
        // Zero passes because applyCaptureSize treats it as "use the display size".
        return (width >= 0 && height >= 0) ? 0 : -1;
    }

    // @} end interface impl.

    // @{
    // MediaProjectionClient.StopListener interface implementation

    /** {@inheritDoc} */
    @Override
    public void onStop() {
        // In ProjectionRemoteControl this lock is that instance, whose synchronized captureFrame
        // reads this flag.
        synchronized (lock) {
            projectionStopped = true;
        }
    }

    // @} end interface impl.
}

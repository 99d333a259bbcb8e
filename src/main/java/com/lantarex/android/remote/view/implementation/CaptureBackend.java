package com.lantarex.android.remote.view.implementation;

import android.os.MemoryFile;
import android.os.RemoteControl;
import android.view.Surface;

/** Interface to a capture implementation used by ProjectionRemoteControl. */
interface CaptureBackend {
    /**
     * Capture a frame.
     *
     * @param w Frame width.
     * @param h Frame height.
     * @return Status code, 0 on success.
     */
    public int captureFrame(int w, int h);

    /**
     * Get the frame buffer size.
     *
     * @param deviceInfo Device info.
     * @return The frame buffer size.
     */
    public int getFrameSize(RemoteControl.DeviceInfo deviceInfo);

    /**
     * Sets the surface to be used by the capture implementation.
     * @param surface The surface.
     * @return Status code, 0 on success.
     */
    public int setSurface(Surface surface);

    /**
     * Sets the rotation to be used by the capture implementation.
     * @param rotation The rotation.
     */
    public void setRotation(int rotation);

    /**
     * Set the MemoryFile to be used for capture by the implementation.
     *
     * @param file The MemoryFile.
     * @param existingSize The existing size of the memory file.
     */
    public void setBuffer(MemoryFile file, int existingSize);

    /**
     * Fill the provided DeviceInfo.
     *
     * @param deviceInfo The DeviceInfo to modify.
     * @param w The frame width.
     * @param h The frame height.
     */
    public void fillDeviceInfo(RemoteControl.DeviceInfo deviceInfo, int w, int h);

    /**
     * Validate the requested frame size.
     *
     * @param w The frame width.
     * @param h The frame height.
     * @return Status code, 0 on success.
     */
    public int validateSize(int w, int h);

    /** Releases the implementation. */
    public void release();
}

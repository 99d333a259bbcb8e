/*
 * Serves one remote-control session inside this process. start copies the default display's size
 * and rotation into deviceInfo. getFrameBufferFd creates a MemoryFile of the size a subclass asks
 * for and takes a first capture into it. grabScreen refills that file on each request, and
 * getDeviceInfo reports the frame's layout once a capture has worked. Subclasses supply the
 * capture itself through the abstract hooks; the frame hooks run only inside synchronized members,
 * so they never overlap. Every RemoteControl member checks the stopped flag first, so once stop
 * has run each of them throws ServiceExitedException.
 */
package com.lantarex.license;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.MemoryFile;
import android.os.ParcelFileDescriptor;
import android.os.RemoteControl;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.lantarex.vncserver.android.implementation.VncServerImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A remote-control session served by the SDK itself, reached through {@link RemoteControlProxy}.
 * It holds the display and frame state, creates the frame buffer's {@link MemoryFile} and answers
 * the service requests; subclasses capture the frames through the hooks below.
 */
public abstract class BaseRemoteControl {
    /** The request VncServerImpl's custom callback answers with the licence texts. */
    private static final String TEXTS_REQUEST =
            "com.lantarex.get" + VncServerImpl.hiddenTermCapitalized + "s";

    private final Logger logger;
    protected final Context context;
    protected final RemoteControl.ICallbacks callbacks;
    private final RemoteControl.ICustomCallbacks customCallbacks;

    protected final Point displaySize = new Point();
    protected final RemoteControl.DeviceInfo deviceInfo = new RemoteControl.DeviceInfo();
    /**
     * Null until getFrameBufferFd creates it and again after releaseMemory; grabScreen fails while
     * it is null.
     */
    protected MemoryFile memoryFile;
    /** Requested frame size; 0 by 0 means the display size. */
    protected int frameWidth;
    protected int frameHeight;
    /** The display's rotation, as a Surface.ROTATION_* value. */
    protected int rotation;

    /** True once a capture has set up the frame, so fillDeviceInfo may describe it. */
    private boolean frameReady;
    /**
     * Set once by stop and never cleared; checkAlive turns it into ServiceExitedException.
     */
    private boolean stopped;

    /**
     * Stores its collaborators only; the display is first read in start, which RemoteControlProxy
     * calls.
     */
    protected BaseRemoteControl(
            Logger logger,
            Context context,
            RemoteControl.ICallbacks callbacks,
            RemoteControl.ICustomCallbacks customCallbacks)
            throws RemoteControl.RemoteControlException, SecurityException {
        this.logger = logger;
        this.context = context;
        this.callbacks = callbacks;
        this.customCallbacks = customCallbacks;
    }

    /** Starts the session on the default display. */
    void start() {
        // getRealSize gives the full display size without subtracting system decorations. These fb
        // fields describe the display, while the captured frame's layout is written later by
        // fillDeviceInfo.
        Display display = display();
        display.getRealSize(displaySize);
        rotation = display.getRotation();
        deviceInfo.fbWidth = displaySize.x;
        deviceInfo.fbHeight = displaySize.y;
        deviceInfo.fbPixelFormat = getPixelFormat();
        deviceInfo.displayOrientation = rotation;
    }

    private Display display() {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    private void checkAlive() throws RemoteControl.ServiceExitedException {
        if (stopped) {
            throw new RemoteControl.ServiceExitedException();
        }
    }

    /**
     * True if a licence text the app gave VncServer.addLicense parses, has not expired and provides
     * this service's feature.
     */
    protected boolean isLicensed() {
        // Asks the app's custom callback for its texts; the callback fills the bundle under
        // "texts".
        Bundle data = new Bundle();
        customCallbacks.customCallback(TEXTS_REQUEST, data);
        ArrayList<String> texts = data.getStringArrayList("texts");
        Set<LicenseParser> licenses = new HashSet<LicenseParser>();
        // When no texts come back, supportsFeature gets an empty set.
        if (texts != null) {
            for (String text : texts) {
                PkcsLicenseParser parser = new PkcsLicenseParser();
                try {
                    parser.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
                    // Texts that parse but fail isValid are dropped without a log entry; a
                    // LicenseException skips only that one text.
                    if (parser.isValid()) {
                        licenses.add(parser);
                    }
                } catch (LicenseException e) {
                    logger.info(getServiceName() + ": licence not accepted: " + e.getMessage());
                }
            }
        }
        return supportsFeature(licenses);
    }

    /**
     * Synchronized like the capture members, so the memory is never released in the middle of a
     * capture; a second call does nothing.
     */
    public synchronized void stop() {
        if (!stopped) {
            stopped = true;
            releaseMemory();
        }
    }

    private void releaseMemory() {
        if (memoryFile != null) {
            // The capture is released before the file is closed, so it never writes into a closed
            // file. Resetting frameReady stops getDeviceInfo from describing a frame that is gone.
            releaseCapture();
            memoryFile.close();
            memoryFile = null;
            frameReady = false;
        }
    }

    // @{
    // RemoteControl members, reached through RemoteControlProxy.

    public synchronized RemoteControl.DeviceInfo getDeviceInfo()
            throws RemoteControl.ServiceExitedException {
        checkAlive();
        // The display's rotation is read on every query; a change is handed to the capture.
        int now = display().getRotation();
        // The field is updated before setRotation because that hook reads rotation. A turn from
        // ROTATION_0 to ROTATION_90 sets both the field and displayOrientation to 1 before the
        // capture is told.
        if (now != rotation) {
            rotation = now;
            deviceInfo.displayOrientation = now;
            setRotation();
        }
        // Until a capture has worked, callers see only the display values set in start.
        if (frameReady) {
            fillDeviceInfo();
        }
        return deviceInfo;
    }

    /**
     * Creates the frame buffer's memory file (once per size), hands it to the capture and sets the
     * capture up with a first frame.
     */
    public synchronized RemoteControl.MemoryAreaInformation getFrameBufferFd(int pixelFormat, boolean shared)
            throws RemoteControl.ServiceExitedException, RemoteControl.FrameBufferUnavailableException {
        checkAlive();
        // The size comes from the subclass, so a change of frame size after a scaling request can
        // change it.
        int size = getFrameBufferSize();
        try {
            // The file is kept while the size still matches. If the hook goes from 10,368,000
            // bytes (1080 x 2400 x 4) to 2,592,000 (540 x 1200 x 4), the old file is released and
            // a new one made.
            if (memoryFile == null || memoryFile.length() != size) {
                releaseMemory();
                memoryFile = new MemoryFile(getServiceName(), size);
                attachMemoryFile();
                // A failed first capture leaves frameReady false, but the descriptor is still
                // returned.
                frameReady = captureFrame() == 0;
            }
            // dup gives the caller its own descriptor to close; the memory file stays open until
            // releaseMemory.
            return new RemoteControl.MemoryAreaInformation(
                    ParcelFileDescriptor.dup(memoryFile.getFileDescriptor()), size);
        } catch (IOException e) {
            logger.log(Level.SEVERE, getServiceName() + ": frame buffer", e);
            throw new RemoteControl.FrameBufferUnavailableException(e.toString());
        }
    }

    public synchronized void releaseFrameBuffer() throws RemoteControl.ServiceExitedException {
        checkAlive();
        // The next getFrameBufferFd creates a new file and captures again.
        releaseMemory();
    }

    /** Captures the next frame into the memory file; the whole frame is reported as changed. */
    public synchronized Rect grabScreen(boolean incremental)
            throws RemoteControl.ServiceExitedException, RemoteControl.FrameBufferUnavailableException {
        checkAlive();
        // Fails while there is no file, because getFrameBufferFd has not been called or the buffer
        // was released, and also when the capture returns non-zero; either way frameReady is
        // cleared.
        if (memoryFile == null || captureFrame() != 0) {
            frameReady = false;
            throw new RemoteControl.FrameBufferUnavailableException();
        }
        frameReady = true;
        fillDeviceInfo();
        // The rectangle always covers the whole frame; after fillDeviceInfo reports 540 by 1200 it
        // is Rect(0, 0, 540, 1200).
        return new Rect(0, 0, deviceInfo.frameBufferWidth, deviceInfo.frameBufferHeight);
    }

    /**
     * Not synchronized, so input is handled without waiting for a capture that holds the lock.
     */
    public void injectKeyEvent(KeyEvent event) throws RemoteControl.ServiceExitedException {
        checkAlive();
        handleKeyEvent(event);
    }

    public void injectMotionEvent(MotionEvent event) throws RemoteControl.ServiceExitedException {
        checkAlive();
        handleMotionEvent(event);
    }

    /** This service knows no custom request. */
    public Bundle customRequest(String request, Bundle params) throws RemoteControl.ServiceExitedException {
        checkAlive();
        return null;
    }

    /**
     * Answers the SDK's scaling request (through validateSize) and direct-capture request (through
     * setSurface) with their status as "err"; any other request with null.
     */
    public synchronized Bundle customClientRequest(String request, Bundle params)
            throws RemoteControl.ServiceExitedException {
        checkAlive();
        Bundle result = new Bundle();
        // Bundle.getInt returns 0 for a missing key, so a request without a size asks for 0 by 0,
        // which means the display size.
        if ("com.lantarex.serversidescaling".equals(request)) {
            int width = params.getInt("width");
            int height = params.getInt("height");
            int err = validateSize(width, height);
            // The new size is applied only when validateSize accepts it; then a capture is tried
            // if a file exists, and the client is told that the device info changed. A non-zero
            // err leaves the size as it was.
            if (err == 0) {
                frameWidth = width;
                frameHeight = height;
                frameReady = memoryFile != null && captureFrame() == 0;
                callbacks.deviceInfoChanged();
            }
            result.putInt("err", err);
        } else if ("com.lantarex.setDirectCaptureSurface".equals(request)) {
            // A null surface turns direct capture off again, as setSurface's contract says.
            result.putInt("err", setSurface((Surface) params.getParcelable("surface")));
        } else {
            // Null, rather than a bundle with an err, marks a request this service does not
            // handle.
            return null;
        }
        return result;
    }

    // @} end RemoteControl members.

    // @{
    // Hooks for the capture.

    /** Size in bytes of the frame buffer to create. */
    protected abstract int getFrameBufferSize() throws RemoteControl.FrameBufferUnavailableException;

    /** Hands memoryFile to the capture. */
    protected abstract void attachMemoryFile() throws RemoteControl.FrameBufferUnavailableException;

    /** Releases the capture before memoryFile is closed. */
    protected abstract void releaseCapture();

    /** Captures a frame of frameWidth by frameHeight into memoryFile; 0 on success. */
    protected abstract int captureFrame();

    /** Writes the captured frame's layout into deviceInfo. */
    protected abstract void fillDeviceInfo();

    /**
     * Runs for every injected key event, after the liveness check, outside the object lock.
     */
    public abstract void handleKeyEvent(KeyEvent event) throws RemoteControl.ServiceExitedException;

    /**
     * Runs for every injected motion event, after the liveness check, outside the object lock.
     */
    public abstract void handleMotionEvent(MotionEvent event) throws RemoteControl.ServiceExitedException;

    /** 0 if frames of this size can be served. */
    protected abstract int validateSize(int width, int height);

    protected abstract int getRotationSupport(int displayId);

    /** The display's pixel format, reported as DeviceInfo.fbPixelFormat. */
    protected abstract int getPixelFormat();

    /** Sends frames to the given surface instead of memoryFile (null ends that); 0 on success. */
    protected abstract int setSurface(Surface surface);

    /** Applies the rotation field to the capture. */
    protected abstract void setRotation();

    /** True if one of the licences provides this service's feature. */
    protected abstract boolean supportsFeature(Set<LicenseParser> licenses);

    /** Short name of the service, used for the memory file and in logs. */
    protected abstract String getServiceName();

    // @} end hooks.
}

/*
 * Turns each VNC rectangle request into one encoded H.264 frame from an external encoder.
 * updateRegion checks the rectangle against the framebuffer size from moveCursor and restarts the
 * encoder when its resolution differs. It draws the current picture into the encoder's input
 * surface, from a direct-capture SurfaceTexture or from the host framebuffer, and has the encoder
 * fill a buffer handed in through giveBuffer. It then checks the frame type, optionally the NALUs,
 * and writes a 16-byte header. The pending buffer stays in outputBuffer until getFramebuffer hands
 * it out and clears it. On any failure the host is asked to reset and a header-only empty frame is
 * returned.
 */
package com.lantarex.vncserver.android.implementation;

import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.Surface;

import com.lantarex.render.EglWindowSurface;
import com.lantarex.render.GlException;
import com.lantarex.render.GlSurfaceRenderer;
import com.lantarex.render.RenderException;
import com.lantarex.render.RenderStateException;
import com.lantarex.vncserver.android.VncH264Encoder;
import com.lantarex.vncserver.android.VncSizeInt;
import com.lantarex.vncserver.core.VncException;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages the H.264 encoder.
 */
public class ExternalH264Encoder
    implements VncH264Encoder.BufferOwner, VncH264Encoder.ScreenGrabHelper, Display {

    private static final Logger logger = Logger
        .getLogger("H264ExternalEncoder");

    /**
     * Server object that supplies the framebuffer and the display-size class, accepts reset and
     * idle notices, and forwards remote-control service requests.
     */
    private final VncServerImpl host;

    private final VncH264Encoder encoder;

    /**
     * Reused by writeEmptyFrame; exactly one header long, so an empty frame carries no payload.
     */
    private final ByteBuffer blankHeaderBuffer;

    /**
     * When true, every encoded frame is scanned by H264NaluValidator before it is handed out.
     */
    private final boolean verifyNalus;

    /**
     * Refreshed from the encoder after each encodeFrame and reset to 0 on stop; onFrameSent reads
     * it to widen its idle window.
     */
    private final AtomicInteger pipelineLag = new AtomicInteger();

    /**
     * Set by setOrientation and cleared by flush and cleanup.
     */
    private boolean encoderSelected;

    /**
     * True only while the remote-control service has accepted the capture probe; selects the
     * external-texture path in grabFrame.
     */
    private boolean directCapture;

    /**
     * True from a successful encoder.startEncoder until stopEncoder; blocks a second start and
     * tells updateRegion whether a start failed.
     */
    private boolean encoderRunning;

    /**
     * Created only on the direct-capture path; receives captured frames into the renderer's
     * texture.
     */
    private SurfaceTexture surfaceTexture;

    /**
     * Producer side of surfaceTexture, sent to the remote-control service as the capture target.
     */
    private Surface surface;

    /**
     * EGL window over the encoder's input Surface; grabFrame draws into it and swapBuffers submits
     * the picture to the encoder.
     */
    private EglWindowSurface surfaceEncoderInput;

    private GlSurfaceRenderer renderer;

    /**
     * Set at the end of a successful start and cleared by stopEncoder; read by isStarted.
     */
    private final AtomicBoolean started;

    /**
     * Framebuffer size from moveCursor; a rectangle of any other size is answered with an empty
     * frame.
     */
    private int frameWidth;

    private int frameHeight;

    // The resolution of the encoder instance that is currently running.
    private int encodedWidth;

    /**
     * Paired with encodedWidth; both drop to 0 on stop so restartIfNeeded always restarts a
     * stopped encoder.
     */
    private int encodedHeight;

    /**
     * Host framebuffer fetched at start and drawn by grabFrame when direct capture is off.
     */
    private ByteBuffer inputBuffer;

    /**
     * Counter of captured frames not yet consumed; null when no direct capture is active, and a
     * new counter is set at each direct-capture start.
     */
    private final AtomicReference<AtomicInteger> frameSignal;

    /**
     * The pending rectangle: non-null only between a successful giveBuffer or writeEmptyFrame and
     * the next getFramebuffer.
     */
    private ByteBuffer outputBuffer;

    /**
     * When true, grabFrame draws black instead of the screen.
     */
    private boolean blanked;

    /**
     * Bit 0 flips X, bit 1 flips Y and bit 2 rotates; applied only to the framebuffer drawing
     * path.
     */
    private int transformation;

    /**
     * Set on construction, on stop and by requestIFrame; cleared only after a frame passes every
     * check, so a failed I-frame request stays pending.
     */
    private boolean needsIFrame;

    /**
     * True right after a start, since a fresh encoder begins with an I-frame; updateRegion then
     * skips the restart it would otherwise use to obtain one.
     */
    private boolean forceIFrame;

    /**
     * Number of consecutive waits in onFrameSent that found no captured frame; it picks the next
     * wait time.
     */
    private long idleFrames;

    /**
     * Forces an encoder restart on the next rectangle when set.
     */
    private boolean restartPending;

    /**
     * Sets up the H.264 encoder.
     * @param host VNC host object
     * @param encoder H.264 encoder instance
     * @param verifyNalus if true, it is verified that the NALUs provided by the
     * encoder are valid.
     */
    public ExternalH264Encoder(VncServerImpl host, VncH264Encoder encoder,
        boolean verifyNalus) {
        encoderRunning = false;
        started = new AtomicBoolean(false);
        frameSignal = new AtomicReference<>();
        blanked = false;
        transformation = 0;
        // The very first rectangle must be an I-frame with parameter sets.
        needsIFrame = true;
        this.host = host;
        this.encoder = encoder;
        // Direct, like the buffers giveBuffer accepts, and exactly header-sized so writeEmptyFrame
        // yields data size 0.
        this.blankHeaderBuffer = ByteBuffer.allocateDirect(16);
        this.verifyNalus = verifyNalus;
    }

    @Override
    public Priority getPriority(final int encoding) {
        return Priority.HIGHEST;
    }

    @Override
    public ScaleMode getScaleMode(final int encoding) {
        return ScaleMode.FULLSCREEN;
    }

    /**
     * Reports whether the encoder accepts this resolution with the same level choice and baseline
     * profile that startEncoder uses; runtime exceptions are logged and rethrown.
     */
    @Override
    public boolean checkKeyState(final int encoding,
        final int screenPixelsWidth, final int screenPixelsHeight) {

        logger.info(String.format(Locale.US,
            "Querying support for encoding %d, resolution %dx%d",
            encoding, screenPixelsWidth, screenPixelsHeight));

        if (!isSupported(encoding)) {
            return false;
        }

        try {
            final int complexity;

            if (host.isLargeDisplay()) {
                // 0x29 == Level 4.1.
                complexity = VncH264Encoder.H264_LEVEL_4_1;
            } else {
                // 0x1F == Level 3.1.
                complexity = VncH264Encoder.H264_LEVEL_3_1;
            }

            return encoder.queryResolutionSupport(
                screenPixelsWidth,
                screenPixelsHeight,
                complexity,
                VncH264Encoder.H264_PROFILE_BASELINE);
        } catch (final RuntimeException e) {
            logger.log(Level.SEVERE, "Resolution query caused exception", e);
            throw e;
        }
    }

    @Override
    public boolean isSupported(final int encoding) {
        // FourCC "H264".
        return encoding == 1211250228;
    }

    @Override
    public void setOrientation(final int encoding) {
        logger.info("Encoder selected (encoding " + encoding + ")");

        encoderSelected = true;
    }

    /**
     * Deselects the encoder and releases the encoder, GL and capture resources; the next rectangle
     * starts everything again.
     */
    @Override
    public void flush() {
        logger.info("Encoder deselected");
        host.onIdle();
        encoderSelected = false;

        stopEncoder();
    }

    /**
     * The flag is named for blanking: when true, grabFrame clears to black and getFramebuffer
     * calls host.resetRotationCounter for each frame it hands out.
     */
    @Override
    public void setEnabled(final boolean blanked) {
        logger.info("Framebuffer blanking changed: " + blanked);

        this.blanked = blanked;
    }

    @Override
    public void setPriority(final int transformation) {
        logger.info("Framebuffer transformation changed: " + transformation);

        this.transformation = transformation;
    }

    @Override
    public int getRotation() {
        return 0;
    }

    /**
     * Returns the byte count from outputBuffer's position to its limit, the 16-byte header plus
     * encoded data, and leaves the buffer pending for getFramebuffer. For example, position 0 and
     * limit 5016 return 5016, with a header data size of 5000. Each failure returns 16 for an
     * empty frame, posting a host reset for every failure except the size mismatch.
     */
    @Override
    public int updateRegion(
        final long frameWidth,
        final long frameHeight,
        final long xpos, final long ypos,
        final int encoding, final int blockSize) {
        try {
            // The previous rectangle was never collected by getFramebuffer; the throw reaches the
            // outer catch and propagates.
            if (outputBuffer != null) {
                throw new RuntimeException("Got duplicate rectangle start");
            }

            if (frameWidth != this.frameWidth
                || frameHeight != this.frameHeight) {
                logger.severe(String.format(Locale.US,
                    "Rectangle size %dx%d doesn't match framebuffer size %dx%d",
                    frameWidth, frameHeight, this.frameWidth, this.frameHeight));

                return writeEmptyFrame();
            }

            // Cannot truncate, since both values just matched int fields.
            final int intFrameWidth = (int) frameWidth;
            final int intFrameHeight = (int) frameHeight;

            // Ensure the encoder is configured with the right resolution.
            restartIfNeeded(intFrameWidth, intFrameHeight);

            // startEncoder catches its own exceptions and cleans up, so this flag is the only sign
            // that the start failed.
            if (!encoderRunning) {
                logger.severe("Encoder failed to start. Ending connection.");
                host.postReset();

                return writeEmptyFrame();
            }

            try {
                // Must come before encodeFrame so the encoder input surface holds the current
                // picture.
                grabFrame();
            } catch (final RenderException e) {
                logger.log(Level.SEVERE, "Got exception when grabbing frame");
                host.postReset();

                return writeEmptyFrame();
            }

            // Note: the frame will be encoded even if the framebuffer is
            // blanked.
            final VncH264Encoder.FrameType frameType;
            try {
                // onIFrameRequired is called whenever an I-frame is needed, even just after a
                // start. Only when it returns false and the encoder was not freshly started is the
                // encoder restarted to obtain one.
                if (needsIFrame && !encoder.onIFrameRequired()
                    && !forceIFrame) {
                    logger.info(
                        "Restart the H.264 encoder to generate an I-Frame.");

                    // Restarting the encoder forces an I-Frame.
                    stopEncoder();
                    startEncoder(intFrameWidth, intFrameHeight);
                }
                // outputBuffer is only set through giveBuffer, the BufferOwner method of this
                // object, which is passed in here.
                frameType = encoder.encodeFrame(this, this, 16);
                pipelineLag.set(encoder.getCurrentPipelineLag());
            } catch (final RuntimeException e) {
                logger.log(Level.SEVERE, "Got exception from H.264 encoder", e);
                host.postReset();

                return writeEmptyFrame();
            }

            if (outputBuffer == null) {
                logger.severe("Encoder provided no data buffer");
                host.postReset();

                return writeEmptyFrame();
            }

            // A pending I-frame request must be answered with an I-frame and parameter sets; a
            // P-frame here would leave the stream without the keyframe it needs.
            if (needsIFrame && frameType
                != VncH264Encoder.FrameType.FRAME_TYPE_IFRAME_AND_PS) {
                logger.severe("Encoder did not provide an I-frame when requested");
                host.postReset();

                return writeEmptyFrame();
            }

            // A null frame type also fails here.
            if ((frameType
                != VncH264Encoder.FrameType.FRAME_TYPE_IFRAME_AND_PS
                && frameType
                != VncH264Encoder.FrameType.FRAME_TYPE_PFRAME)) {
                logger.severe("Got unknown frame type from encoder: "
                    + (frameType == null ? "NULL" : frameType));
                host.postReset();

                return writeEmptyFrame();
            }

            if (verifyNalus && !H264NaluValidator.validateNalus(outputBuffer,
                frameType)) {
                logger.severe("NALUs from encoder failed check. Ending connection.");
                host.postReset();

                return writeEmptyFrame();
            }

            // Cleared only after every check has passed.
            needsIFrame = false;
            forceIFrame = false;

            // Header type 0 for P-frames and 2 otherwise; only the I-frame type reaches this
            // point, and empty frames also use 2.
            return writeHeader(frameType
                == VncH264Encoder.FrameType.FRAME_TYPE_PFRAME ? 0 : 2,
                intFrameWidth, intFrameHeight);
        } catch (final RuntimeException e) {
            // Log the exception before it is passed on to the JNI layer.
            logger.log(Level.SEVERE, "Throwing exception into JNI layer", e);

            throw e;
        }
    }

    /**
     * Returns the pending rectangle once, or null if none is pending; finally clears the field
     * after the reference is taken, so the next updateRegion may start.
     */
    @Override
    public ByteBuffer getFramebuffer() {
        if (outputBuffer != null) {
            if (blanked) {
                host.resetRotationCounter();
            }

            // Hand out the pending rectangle and clear it.
            try {
                return outputBuffer;
            } finally {
                outputBuffer = null;
            }
        } else {
            return null;
        }
    }

    /**
     * Fails if a rectangle was produced but never fetched through getFramebuffer.
     */
    @Override
    public void close() {
        // Sanity check.
        if (outputBuffer != null) {
            logger.severe("Rectangle still pending at end");
            throw new RuntimeException("Rectangle still pending at end");
        }
    }

    /**
     * Only records the size; encodedWidth and encodedHeight then differ, so restartIfNeeded
     * restarts the encoder on the next rectangle. The casts drop any bits above int range.
     */
    @Override
    public void moveCursor(final long width, final long height) {
        logger.info(String.format(
            Locale.US,
            "Framebuffer resized: %dx%d",
            width, height));
        frameWidth = (int) width;
        frameHeight = (int) height;
    }

    /**
     * Sends the surface to the remote-control service under the "surface" key; null is sent as a
     * probe. Returns true only for a non-null result whose "err" is 0, and Bundle.getInt also
     * yields 0 when the key is absent.
     */
    private boolean requestDirectCapture(final Surface surface) {
        final Bundle bundle = new Bundle();

        bundle.putParcelable(
            "surface",
            surface);

        try {
            final Bundle result = host.customRemoteControlServiceRequest(
                "com.lantarex.setDirectCaptureSurface",
                bundle);

            if (result == null) {
                logger.log(Level.WARNING, "Set direct capture failed: null result");
                return false;
            }

            final int err = result.getInt("err");

            if (err == 0) {
                return true;
            } else {
                logger.log(Level.WARNING, "Set direct capture failed: error " + err);
                return false;
            }
        } catch (final VncException e) {
            logger.log(Level.WARNING, "Set direct capture failed: exception", e);
            return false;
        }
    }

    // Start the encoder with the specified frame resolution.
    private void startEncoder(final int frameWidth, final int frameHeight) {
        if (encoderRunning) {
            throw new RuntimeException("Encoder already running");
        }
        logger.info(String.format(
            Locale.US,
            "Starting encoder: %dx%d",
            frameWidth,
            frameHeight));

        // Kept true across the start, so the first frame from this encoder must be an I-frame.
        needsIFrame = true;

        inputBuffer = host.getFrameBuffer();

        // Check whether direct capture is available.
        directCapture = requestDirectCapture(null);

        logger.info("Direct capture status: " + directCapture);

        final int complexity;

        if (host.isLargeDisplay()) {
            // 0x29 == Level 4.1.
            complexity = VncH264Encoder.H264_LEVEL_4_1;
        } else {
            // 0x1F == Level 3.1.
            complexity = VncH264Encoder.H264_LEVEL_3_1;
        }

        try {
            final Surface encoderInput = encoder.startEncoder(
                frameWidth,
                frameHeight,
                complexity,
                VncH264Encoder.H264_PROFILE_BASELINE);

            // Set before the GL setup so that, if the setup fails, cleanup still stops the
            // encoder.
            encoderRunning = true;

            surfaceEncoderInput = new EglWindowSurface(encoderInput);
            // The GL context must be current before the renderer creates its texture and program
            // objects.
            surfaceEncoderInput.makeCurrent();

            renderer = new GlSurfaceRenderer.Builder()
                .setExternalOes(directCapture)
                .build();

            if (directCapture) {
                // Bound to the renderer's texture, so updateTexImage in grabFrame latches frames
                // into the texture the renderer draws.
                surfaceTexture = new SurfaceTexture(renderer.getTexture().getTextureId(), false);
                surface = new Surface(surfaceTexture);

                // A new counter each start, so frames counted for an old SurfaceTexture never
                // satisfy waits on the new one.
                final AtomicInteger frameCounter = new AtomicInteger(0);

                frameSignal.set(frameCounter);

                // Captured frames are sized to match the encoder resolution.
                surfaceTexture.setDefaultBufferSize(frameWidth, frameHeight);
                surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                    @Override
                    public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
                        synchronized (frameCounter) {
                            // This can be called from any thread so we need to synchronise the
                            // usage of frameCounter.
                            frameCounter.incrementAndGet();
                            // Wakes a waitForFrame blocked on this counter.
                            frameCounter.notifyAll();
                        }
                    }
                });

                // Start capture
                requestDirectCapture(surface);
            }

            started.set(true);

            // Always force an I-Frame at encoder start.
            forceIFrame = true;
            // Recording the encoded size lets restartIfNeeded detect a matching resolution next
            // time.
            restartPending = false;
            encodedWidth = frameWidth;
            encodedHeight = frameHeight;
        } catch (final RenderException e) {
            logger.log(Level.SEVERE, "Got exception while starting encoder", e);

            // Fail this startEncoder. We will cleanup and try again in updateRegion.
            cleanup();
        } catch (final RuntimeException e) {
            logger.log(Level.SEVERE, "Got exception while starting encoder", e);

            // Fail this startEncoder. We will cleanup and try again in updateRegion.
            cleanup();
        }
    }

    /*
     * Starts the encoder if not already started. Stops and restarts the encoder
     * if the resolution does not match with current setting.
     * Does nothing in case the resolution is unchanged and the encoder is already started.
     */
    private void restartIfNeeded(final int frameWidth, final int frameHeight) {
        // For example, after moveCursor changes 1920x1080 to 1280x720, encodedWidth 1920 no longer
        // matches and the encoder is stopped and started at 1280x720.
        if (restartPending
            || !encoderRunning
            || encodedWidth != frameWidth
            || encodedHeight != frameHeight) {
            // Encoder not running, wrong encoder resolution or restart pending.
            stopEncoder();
            startEncoder(frameWidth, frameHeight);
            // Clear any restart pending indication.
            restartPending = false;
        }
    }

    private void stopEncoder() {
        // Stops the encoder and releases the capture and render resources.
        logger.info("Stopping encoder.");
        // Resetting these means the next start demands an I-frame, and encodedWidth 0 makes
        // restartIfNeeded restart.
        needsIFrame = true;
        restartPending = false;
        forceIFrame = false;
        started.set(false);
        inputBuffer = null;
        frameSignal.set(null);
        directCapture = false;
        encodedWidth = 0;
        encodedHeight = 0;
        pipelineLag.set(0);

        // The capture Surface and SurfaceTexture go first, then the renderer, the EGL window and
        // finally the encoder that owns the input surface.
        if (surface != null) {
            surface.release();
            surface = null;
        }

        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }

        if (renderer != null) {
            renderer.release();
            renderer = null;
        }

        if (surfaceEncoderInput != null) {
            surfaceEncoderInput.close();
            surfaceEncoderInput = null;
        }

        // Only a running encoder is stopped; a throwing stop is logged and the flag still clears,
        // so a later start is not blocked.
        if (encoderRunning) {
            try {
                encoder.stopEncoder();
            } catch (final RuntimeException e) {
                // We swallow exceptions if we cannot get the encoder to stop
                // without errors.
                logger.log(Level.SEVERE, "Encoder threw exception while stopping", e);
            }

            encoderRunning = false;
        }
    }

    /**
     * Used when a start fails and by reset; stops the encoder and returns to the default display
     * state.
     */
    private void cleanup() {
        logger.info("Cleaning up.");

        stopEncoder();
        encoderSelected = false;

        // Restore the default display state: not blanked and no
        // transformation.
        blanked = false;
        transformation = 0;
    }

    void reset() {
        cleanup();
    }

    /**
     * Waits for the next direct capture frame after a frame was sent. The
     * wait time depends on how many consecutive waits found no new frame.
     *
     * @param frameSent
     *            true if a frame was sent; otherwise nothing is done.
     */
    public void onFrameSent(final boolean frameSent) {
        if (!frameSent) {
            return;
        }

        // Allow for the frames held in the encoder pipeline.
        final int limitIdleFrames = 3 + pipelineLag.get() + 2;
        final long maxWaitFrameTime;

        if (idleFrames < 3) {
            // The first 3 frames are given max 20ms to become available.
            maxWaitFrameTime = 20;
        } else if (idleFrames < limitIdleFrames) {
            // Still potential pipeline lag
            maxWaitFrameTime = 0;
        } else {
            // Assume no pipeline lag.
            maxWaitFrameTime = 1000;
        }

        // Without direct capture this returns false at once, so idleFrames only grows.
        if (waitForFrame((int) maxWaitFrameTime)) {
            // A frame arrived; reset the idle count.
            idleFrames = 0;
        } else {
            // No frame arrived in time; count another idle wait.
            idleFrames++;
        }
    }

    /**
     * Consumes one captured frame if one is counted, waiting up to the timeout only when none is.
     * For example, with two frames counted, two calls return true without blocking. Returns false
     * when direct capture is off or the wait ends with no frame, including early or spurious
     * wakeups.
     */
    private boolean waitForFrame(final int millisecondsTimeout) {
        final AtomicInteger counter = frameSignal.get();

        if (counter != null) {
            synchronized (counter) {
                // A zero timeout must not reach Object.wait, where 0 means wait with no limit.
                if (counter.get() < 1 && millisecondsTimeout > 0) {
                    try {
                        counter.wait(millisecondsTimeout);
                    } catch (final InterruptedException e) {
                        logger.log(Level.SEVERE, "Interrupted during direct capture wait", e);
                    }
                }

                if (counter.get() < 1) {
                    return false;
                }

                counter.decrementAndGet();

                return true;
            }
        }

        return false;
    }

    @Override
    public boolean forceScreenGrab() {
        try {
            logger.info("Extra screen grab triggered");
            grabFrame();

            return true;
        } catch (final RuntimeException e) {
            logger.log(Level.SEVERE, "Extra screen grab failed", e);
            return false;
        } catch (final RenderException e) {
            logger.log(Level.SEVERE, "Extra screen grab failed", e);
            return false;
        }
    }

    private int writeEmptyFrame() {
        outputBuffer = blankHeaderBuffer;
        ((Buffer) outputBuffer).clear();
        // After clear, the position is 0 and the limit 16, so writeHeader writes data size 0, type
        // 2 and size 0x0 and returns 16.
        return writeHeader(2, 0, 0);
    }

    private int writeHeader(
        final int frameType, final int frameWidth, final int frameHeight) {
        // The header is written at the current position, so the encoded data must start 16 bytes
        // after it.
        final int headerPosition = outputBuffer.position();
        final int capacity = outputBuffer.limit() - headerPosition;
        final int dataSize = capacity - 16;

        // Fewer than 16 bytes remain after the position.
        if (dataSize < 0) {
            throw new RuntimeException("Not enough space for header");
        }

        outputBuffer.putInt(dataSize);
        outputBuffer.putInt(frameType);
        outputBuffer.putInt(frameWidth);
        outputBuffer.putInt(frameHeight);
        ((Buffer) outputBuffer).position(headerPosition);

        return capacity;
    }

    private void grabFrame() throws GlException, RenderStateException {
        // With direct capture the flip and rotate bits are ignored; only the framebuffer drawing
        // honours them.
        final boolean flipX = (transformation & 1) != 0;
        final boolean flipY = (transformation & 2) != 0;
        final boolean doRotate = (transformation & 4) != 0;

        if (directCapture) {
            // Latched even when blanked, so the newest capture replaces the texture contents
            // either way.
            surfaceTexture.updateTexImage();

            if (blanked) {
                renderer.clear(0, 0, 0);
            } else {
                renderer.drawSurfaceTexture(surfaceTexture);
            }
        } else {
            if (blanked) {
                renderer.clear(0, 0, 0);
            } else {
                renderer.drawBuffer(inputBuffer,
                    frameWidth,
                    frameHeight,
                    flipX,
                    flipY,
                    doRotate);
            }
        }

        // Submits the drawn picture to the encoder's input surface.
        surfaceEncoderInput.swapBuffers();
    }

    /**
     * Accepts the buffer that the encoder writes its output into. The buffer
     * must be direct memory and have room for the 16-byte header.
     *
     * @param buffer is the new buffer for output
     */
    @Override
    public void giveBuffer(final ByteBuffer buffer) {
        if (!buffer.isDirect()) {
            logger.severe("Non-direct ByteBuffer provided to SDK");
            throw new RuntimeException("Non-direct ByteBuffer provided to SDK");
        }

        // The count starts at the position because writeHeader puts the header there.
        if (buffer.limit() - buffer.position() < 16) {
            logger.severe("The provided buffer is smaller than the required number of reserved bytes");
            throw new RuntimeException("The provided buffer is smaller than the required number of reserved bytes");
        }

        outputBuffer = buffer;
    }

    /**
     * Delegates the choice of nearest supported resolution to the encoder.
     */
    public VncSizeInt getNearestResolution(final int screenPixelsWidth,
        final int screenPixelsHeight, final int sourceWidth, final int sourceHeight) {
        return encoder.getNearestSupportedResolution(screenPixelsWidth, screenPixelsHeight, sourceWidth, sourceHeight);
    }

    /**
     * Reports whether the direct capture feature has been enabled.
     * @return true if enabled
     */
    public boolean isDirectCaptureActive() {
        // Non-null only from a start that enabled direct capture until stopEncoder.
        return frameSignal.get() != null;
    }

    public boolean isStarted() {
        return started.get();
    }

    /**
     * Requests another I-Frame from the encoder.
     *
     * The next frame will be an I-Frame.
     */
    void requestIFrame() {
        // If the encoder reports through onIFrameRequired that it cannot comply, updateRegion
        // restarts it instead.
        needsIFrame = true;
    }

}

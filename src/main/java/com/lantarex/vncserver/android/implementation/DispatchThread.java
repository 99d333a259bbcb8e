/*
 * Runs on its own named thread under the ServerThread and loops in doWork until shouldContinue
 * turns false. Each pass reads the remote control afresh, so one that appears or goes away takes
 * effect on the next pass. A capture failure ends the loop with a VncException carrying a core
 * error code, while an interrupt during the idle wait ends it quietly.
 */
package com.lantarex.vncserver.android.implementation;

import android.graphics.Rect;
import android.os.RemoteControl;

import com.lantarex.vncserver.core.VncException;
import com.lantarex.vncserver.core.VncServerCoreErrors;

/**
 * The RCS frame dispatcher. Each pass asks the remote control for the next frame with core
 * output paused, so the core never encodes a half-written frame, then tells the core (and the
 * software scaler) which rectangle changed. A device-info change is applied first, with output
 * paused, and is followed by a full frame. The time the grab takes feeds the LatencyTracker.
 * Without a remote control it only waits to be cancelled.
 */
class DispatchThread extends VncThread {
    /** Wait between two grabs that found nothing new. */
    private static final long IDLE_WAIT_MS = 30;

    /**
     * Reset on a display change and fed one timing per grab.
     */
    private final LatencyTracker latency;

    DispatchThread(ServerThread serverThread) {
        super(serverThread);
        latency = new LatencyTracker(serverThread);
        setName("DispatchThread");
    }

    @Override
    protected void doWork() throws VncException {
        VncServerImpl server = serverThread.getDeviceController();
        // False for the first grab and again after each display change, so the grab that follows
        // either is a full frame.
        boolean incremental = false;

        while (shouldContinue()) {
            RemoteControl rc = server.getRemoteControl();
            Rect changed = null;
            if (rc != null) {
                try {
                    if (server.consumeDisplayChange()) {
                        serverThread.pauseCoreOutput();
                        try {
                            server.updateFrameBuffer(rc.getDeviceInfo());
                        } finally {
                            serverThread.resumeCoreOutput();
                        }
                        latency.reset();
                        incremental = false;
                    }

                    serverThread.pauseCoreOutput();
                    try {
                        // Timing brackets only the grab, inside the pause, and records whether
                        // that grab was incremental.
                        latency.startTiming(incremental);
                        changed = rc.grabScreen(incremental);
                        latency.stopTiming();
                    } finally {
                        serverThread.resumeCoreOutput();
                    }
                    // Set only after a grab returns normally; a grab that throws ends doWork
                    // anyway.
                    incremental = true;
                } catch (RemoteControl.FrameBufferUnavailableException e) {
                    log.severe("Frame buffer unavailable in dispatcher");
                    throw new VncException(
                            VncServerCoreErrors.VNCSERVER_ERR_CAPTURE_FRAME_BUFFER_NOT_IMPLEMENTED);
                } catch (RemoteControl.ServiceExitedException e) {
                    log.severe("RCS exited in dispatcher");
                    throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_INTERNAL_ERROR);
                }
            }

            // A null or empty rect means nothing new, so the thread waits up to IDLE_WAIT_MS; that
            // gives at most about 33 idle passes per second (1000 / 30).
            if (changed == null || changed.isEmpty()) {
                // The wait is on this thread object, so a notify on it cuts the wait short;
                // shouldContinue is checked again under the lock before waiting.
                synchronized (this) {
                    try {
                        if (shouldContinue()) {
                            wait(IDLE_WAIT_MS);
                        }
                    } catch (InterruptedException e) {
                        // An interrupt is taken as a stop and ends doWork normally.
                        return;
                    }
                }
                continue;
            }

            // The software scaler sees the changed rect before the core is told of it.
            server.updateSoftwareScalerRect(changed);
            serverThread.updateRect(changed);
        }
    }
}

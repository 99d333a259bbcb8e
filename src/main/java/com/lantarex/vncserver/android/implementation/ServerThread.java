/*
 * Runs one VNC session on its own thread. run() calls runSession, which establishes the bearer
 * connection, starts the input, reader and writer threads while holding the native core's lock,
 * and blocks in awaitCompletion on a semaphore; a finally block then tears everything down. The
 * native core object is also the lock that guards the worker fields, mConnection and mStarted.
 * Worker threads and outside callers end the wait through setSuccess, reset, wakeWaiter or
 * resetWithError, and errors are kept in mPendingException. Remote-control startup is a separate
 * call that needs the input thread from startCore and starts the dispatch thread last.
 */
package com.lantarex.vncserver.android.implementation;

import android.graphics.Rect;
import android.os.RemoteControl;

import com.lantarex.vncserver.core.VncConnection;
import com.lantarex.vncserver.core.VncException;
import com.lantarex.vncserver.core.VncServerCoreErrors;

import java.lang.reflect.UndeclaredThrowableException;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;
import java.util.logging.Logger;

class ServerThread extends Thread implements NativeServerCore.Listener {

    private VncServerImpl mDeviceController;
    private VncConnection mConnection;
    /**
     * Also used as the monitor for every synchronized block in this class.
     */
    private final NativeServerCore mNativeCore;
    /**
     * Starts with zero permits, so awaitCompletion blocks until setSuccess, reset or wakeWaiter
     * releases it.
     */
    private Semaphore mCompletionSem;
    /**
     * True between startCore and the end of awaitCompletion; reset and wakeWaiter release the
     * semaphore only while it is set.
     */
    private boolean mStarted;

    private DispatchThread mServerDispatch;
    private InputThread mServerInput;
    private WritePump mServerOutput;
    private InputReader mServerInputReader;
    /**
     * First error kept by recordError; resetWithError overwrites it. awaitCompletion throws it
     * after the wait ends.
     */
    private VncException mPendingException;
    private boolean mSessionSucceeded;
    /**
     * While true, even a forced reset closes the connection; startCore clears it just before it
     * opens the streams.
     */
    private boolean mStopping;
    
    private static final Logger logger = Logger.getLogger("com.lantarex.serversdk");

    public ServerThread(VncConnection connection, VncServerImpl deviceController, NativeServerCore core) {
        mDeviceController = deviceController;
        mConnection = connection;
        mNativeCore = core;
        mCompletionSem = new Semaphore(0);
        mPendingException = null;
        mStopping = true;
        setName("ServerThread");
    }

    /**
     * A null connection is a no-op here. If establish() returns false, mConnection is nulled,
     * startCore then throws CONNECTION_CLOSED, and run() reports that as code 0.
     */
    private void establishConnection() throws VncException {
        VncConnection connection = mConnection;
        if (connection == null) {
            return;
        }
        try {
            if (!connection.establish()) {
                mConnection = null;
            }
        } catch (VncException e) {
            throw e;
        } catch (Throwable t) {
            // Any non-VncException from the bearer is wrapped as INTERNAL_ERROR so that callers
            // only have to handle VncException.
            throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_INTERNAL_ERROR,
                    new UndeclaredThrowableException(t, "Throwable from bearer"));
        }
    }

    private void startLocked() throws VncException {
        // Runs startCore() with the native core locked
        synchronized (mNativeCore) {
            startCore();
        }
    }

    private void startCore() throws VncException {

        // Covers both a connection that was never given and one dropped by establishConnection.
        if (mConnection == null) {
            throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_CONNECTION_CLOSED);
        }

        mDeviceController.resetScalingState();
        mDeviceController.resetViewport();
        mDeviceController.resetClientSize();
        mDeviceController.resetViewerSupport();

        // Started here because startRemoteControl later waits on this thread for its input
        // handler.
        mServerInput = new InputThread(this);
        mServerInput.start();

        mDeviceController.reapplyServerKey();
        mDeviceController.reapplyDesktopName();

        mNativeCore.markConnected();

        mDeviceController.applySecurityParams();
        mDeviceController.refreshExtensionHandles();

        // From this point a forced reset no longer closes the connection itself (see reset).
        mStopping = false;
        try {
            mServerInputReader = new InputReader(this, mConnection.getInputStream());
            mServerOutput = new WritePump(this, mConnection.getOutputStream());
        } catch (Throwable t) {
            throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_INTERNAL_ERROR,
                    new UndeclaredThrowableException(t, "Throwable from bearer"));
        }

        // Created but not started; startRemoteControl starts it once the frame buffer setup has
        // succeeded.
        mServerDispatch = new DispatchThread(this);

        mServerInputReader.start();
        mServerOutput.start();

        mDeviceController.initClipboardBridge();
        mDeviceController.setState(6);
        // Set together with mSessionSucceeded = false, so any wake from here on counts as a
        // failure unless setSuccess(true) is called.
        mStarted = true;
        mSessionSucceeded = false;

        String remoteAddress;
        try {
            remoteAddress = mConnection.getRemoteAddress();
        } catch (Throwable t) {
            throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_INTERNAL_ERROR,
                    new UndeclaredThrowableException(t, "Throwable from bearer"));
        }
        mDeviceController.notifyConnectedTo(remoteAddress);
    }

    /**
     * Needs startCore to have run first: it uses mServerInput and mServerDispatch, which startCore
     * creates.
     */
    void startRemoteControlLocked() throws VncException {
        // Runs startRemoteControl() with the native core locked
        synchronized (mNativeCore) {
            startRemoteControl();
        }
    }

    private void startRemoteControl() throws VncException {

        // Throws ENVIRONMENT when remote control cannot be set up. When it succeeds,
        // waitForRemoteControl may still return null, and then the frame buffer steps are skipped.
        if (!mDeviceController.ensureRemoteControl()) {
            throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_ENVIRONMENT);
        }

        RemoteControl remoteControl = mDeviceController.waitForRemoteControl();

        mDeviceController.initRemoteControlSession();
        // Blocks until the input thread has a handler, then routes the session's input to it.
        mDeviceController.getRcsSession().setHandler(mServerInput.awaitHandler());
        mNativeCore.setupEventHandling();

        // Without a remote control there is no frame buffer to set up; failures
        // to obtain it are reported as VncExceptions
        if (remoteControl != null) {
            try {
                mDeviceController.refreshDeviceInfo();
                mDeviceController.applyPendingViewport();
                mDeviceController.startRotationMonitor();
            } catch (RemoteControl.FrameBufferUnavailableException e) {
                logger.severe("Exception in getFrameBuffer");
                throw new VncException(
                        VncServerCoreErrors.VNCSERVER_ERR_CAPTURE_FRAME_BUFFER_NOT_IMPLEMENTED);

            } catch (RemoteControl.ServiceExitedException e) {
                logger.severe("Exception in getFrameBuffer, service exited");
                throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_INTERNAL_ERROR);
            } catch (IllegalStateException e) {
                logger.severe("Exception in getFrameBuffer, permission denied");
                throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_PERMISSIONS);
            }    
        }
        
        mServerDispatch.start();
    }

    /**
     * Blocks until a worker or a reset signals. On failure it throws the recorded exception, or
     * CONNECTION_CLOSED if none was recorded. On success it runs the native core's
     * handleConnection and then still throws any error recorded during it.
     */
    public void awaitCompletion() throws VncException {
        try {
            mCompletionSem.acquire();
        } catch (InterruptedException e) {
            // An interrupt is treated as a failed session.
            mSessionSucceeded = false;
        }
        synchronized (mNativeCore) {
            // Cleared under the lock so that later reset or wakeWaiter calls stop releasing the
            // semaphore.
            mStarted = false;
        }
        if (!mSessionSucceeded) {
            if (mPendingException != null) throw mPendingException;
            throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_CONNECTION_CLOSED);
        }
        mDeviceController.updateFlipMode();
        mNativeCore.handleConnection();
        if (mPendingException != null) throw mPendingException;
    }

    /**
     * Stops the workers in a fixed order: dispatcher, input thread, writer flush, connection
     * close, writer, reader. Each join happens outside the core lock. The lock is retaken only
     * briefly, to copy the fields at the start and to null each one if it still holds the same
     * worker.
     */
    private void teardown() {
        InputThread t;
        DispatchThread d;
        WritePump o;
        InputReader r;

        // Asks the native core to shut down before any worker is stopped.
        mNativeCore.requestShutdown();

        synchronized (mNativeCore) {
            d = mServerDispatch;
            t = mServerInput;
            o = mServerOutput;
            r = mServerInputReader;
        }

        // Stop the RCS dispatcher.
        if (d != null) {
            d.cancelAndJoin();

            synchronized (mNativeCore) {
                if (mServerDispatch == d) {
                    mServerDispatch = null;
                }
            }
        }

        // Detaches the input handler after the dispatcher has stopped and before the input thread
        // is joined.
        synchronized (mNativeCore) {
            InputInjector injector = mDeviceController.getRcsSession();
            if (injector != null) {
                injector.setHandler(null);
            }
        }

        if (t != null) {
            t.cancelAndJoin();

            synchronized (mNativeCore) {
                if (mServerInput == t) {
                    mServerInput = null;
                }
            }
        }

        if (o != null) {
            // Allow a bit of time for the queued output to flush.
            o.cancelAndJoinTimeout(60000);
        }

        synchronized (mNativeCore) {
            if (mConnection != null) {
                try {
                    mConnection.close();
                } catch (Throwable t2) {
                    logger.severe("Throwable thrown from mConnection.close(): " + t2.toString());
                }
                mConnection = null;
            }
        }

        if (o != null) {
            // After the connection is closed, the writer is cancelled without a time limit.
            o.cancelAndJoin();

            synchronized (mNativeCore) {
                if (mServerOutput == o) {
                    mServerOutput = null;
                }
            }
        }

        if (r != null) {
            r.cancelAndJoin();

            synchronized (mNativeCore) {
                if (mServerInputReader == r) {
                    mServerInputReader = null;
                }
            }
        }

        // The RCS write lock is taken before the core lock, and the resources are released while
        // both are held.
        mDeviceController.acquireRcsWriteLock();
        try {
            synchronized (mNativeCore) {
                mDeviceController.releaseClipboardBridge();
                mDeviceController.stopRotationMonitor();
                mDeviceController.releaseFrameBuffer();
                mDeviceController.releaseRemoteControl();
    
                mDeviceController.resetSession();
                mDeviceController.completeSetup();
            }
        } finally {
            mDeviceController.releaseRcsWriteLock();
        }
    }

    /**
     * The finally block runs teardown even when establishing or starting fails, so partial startup
     * is always undone.
     */
    public void runSession() throws VncException {
        try {
            establishConnection();
            startLocked();
            awaitCompletion();
        } finally {
            mDeviceController.markTearingDown();
            teardown();
        }
    }

    /**
     * A non-forced reset cancels the writer first. The connection is closed when it is set and
     * either the reset is not forced or mStopping is still true. For example, reset(true) after
     * startCore has reached the stream setup leaves the connection open and only wakes the waiter.
     */
    public void reset(boolean force) {
        logger.info("Resetting server thread");
        WritePump oldThread = mServerOutput;
        if (!force && oldThread != null) oldThread.cancel();
        synchronized (mNativeCore) {
            if (mStarted) {
                mSessionSucceeded = false;
                // Wakes awaitCompletion as a failure; it does this only once the session has
                // started.
                mCompletionSem.release();
            }
            logger.info("Should close the connection ? " + ((mStopping || !force) && mConnection != null ? "yes" : "no"));
            if (((mStopping || !force) && mConnection != null)) {
                try {
                    logger.info("Closing Connection");
                    mConnection.close();
                } catch (Throwable t) {
                    logger.severe("Throwable thrown from connection.close(): " + t.toString());
                }
                mConnection = null;
            }
        }
        // Called outside the lock.
        mNativeCore.resetIfRequested();
    }

    /**
     * Same wake-up as reset, but it never touches the writer or the connection.
     */
    void wakeWaiter() {
        synchronized (mNativeCore) {
            if (mStarted) {
                mSessionSucceeded = false;
                mCompletionSem.release();
            }
        }
        mNativeCore.resetIfRequested();
    }

    /**
     * Stores the exception, replacing any earlier one, before the forced reset wakes
     * awaitCompletion, so the waiter throws this exception.
     */
    public void resetWithError(VncException ex) {
        logger.info("ServerThread got exception " + ex.getMessage() + ", resetting core");
        mPendingException = ex;
        reset(true);
        logger.info("ServerThread core reset complete");
    }

    /**
     * A NullPointerException is reported as 102, and 43 is reported as 0 with no error object.
     * onThreadExit() is called on every normal return, including success with 0.
     */
    @Override
    public void run() {
        int err = 0;
        Exception error = null;
        // Only NullPointerException and VncException are caught here; any other unchecked
        // exception leaves run() without calling onThreadExit.
        try {
            runSession();
        } catch (NullPointerException ex) {
            error = ex;
            err = VncServerCoreErrors.VNCSERVER_ERR_INTERNAL_ERROR;
        } catch (VncException ex) {
            err = ex.errorCode;

            if (err == VncServerCoreErrors.VNCSERVER_ERR_CONNECTION_CLOSED)
                err = 0; // Don't report session ended as an error.

            if (err != 0) {
                logger.severe("run(): exception");
                error = ex;
            }
        }

        mDeviceController.onThreadExit(err, error);
    }

    /**
     * Keeps the first error; later calls are ignored until resetWithError replaces it.
     */
    void recordError(VncException ex) {
        if (mPendingException == null) {
            mPendingException = ex;
        }
    }

    VncException getError() {
        return mPendingException;
    }

    VncServerImpl getDeviceController() {
        return mDeviceController;
    }

    /**
     * The flag is written before the semaphore is released, and awaitCompletion reads it after
     * acquiring.
     */
    void setSuccess(boolean flag) {
        mSessionSucceeded = flag;
        mCompletionSem.release();
    }

    void markCoreDisconnected() {
        mNativeCore.markDisconnected();
    }

    void requestCoreReset() {
        mNativeCore.requestReset();
    }

    void waitForCoreIdle(boolean onlyUpdates, boolean onlyInput) {
        mNativeCore.waitForIdle(onlyUpdates, onlyInput);
    }

    void waitForCoreUpTo(long millis) {
        mNativeCore.waitUpTo(millis);
    }

    void setRemoteKeyAccepted(boolean accepted) {
        mNativeCore.setRemoteKeyAccepted(accepted);
    }

    Object getCore() {
        return mNativeCore;
    }

    void pauseCoreOutput() {
        mNativeCore.lockFrame();
    }

    void resumeCoreOutput() {
        mNativeCore.unlockFrame();
    }

    /**
     * Converts edges to origin plus size; for example, left 10, right 30, top 5, bottom 25 becomes
     * (10, 5, 20, 20).
     */
    void updateRect(Rect r) {
        mNativeCore.screenUpdated(r.left, r.top, r.right - r.left, r.bottom - r.top);
    }

    void queueInput(ByteBuffer buffer) {
        mNativeCore.queueInput(buffer);
    }

    void recycleBuffer(ByteBuffer buffer) {
        mNativeCore.recycleBuffer(buffer);
    }

    /**
     * Applies the threshold to the native core and to the RCS session, which must already exist.
     */
    void setMoveThreshold(int moveCount) {
        mNativeCore.setPointerRelease(moveCount);
        mDeviceController.getRcsSession().setMoveThreshold(moveCount);
    }

    /**
     * The core hands back an input buffer, and the reader recycles it; the reader exists only
     * after startCore.
     */
    @Override
    public void onInputBuffer(ByteBuffer data) {
        mServerInputReader.recycleBuffer(data);
    }

    @Override
    public void onOutputBuffer(ByteBuffer data) {
        // Core output goes onto the writer thread's queue.
        mServerOutput.enqueue(data);
    }

    public void setCoreAcknowledged(boolean acknowledged) {
        mNativeCore.setAcknowledged(acknowledged);
    }
}

package com.lantarex.vncserver.android.implementation;

import android.os.Handler;
import android.os.Looper;

import com.lantarex.vncserver.core.VncException;
import com.lantarex.vncserver.core.VncServerCoreErrors;

class InputThread extends VncThread {

    private Looper looper;

    private Handler handler;

    InputThread(final ServerThread serverThread) {
        super(serverThread);
        setName("InputThread");
    }

    /**
     * Blocks until doWork has created the handler. An interrupt surfaces as VncException(102).
     */
    synchronized Handler awaitHandler() throws VncException {
        while (handler == null) {
            try {
                wait();
            } catch (final InterruptedException e) {
                throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_INTERNAL_ERROR);
            }
        }
        return handler;
    }

    @Override
    protected void doWork() {
        Looper.prepare();
        // Publishing under the lock with notifyAll wakes any caller waiting in awaitHandler.
        synchronized (this) {
            handler = new Handler();
            looper = Looper.myLooper();
            notifyAll();
        }
        Looper.loop();
    }

    @Override
    public void cancelAndJoin() {
        // Ending Looper.loop lets doWork return; the join keeps the thread's exit (which wakes
        // the server thread and resets the core) inside its own session. The thread starts with its
        // session, so a cancel that comes first waits for doWork to set up the looper.
        try {
            awaitHandler();
        } catch (final VncException e) {
            // Interrupted: without a looper there is nothing to quit.
        }
        if (looper != null) {
            looper.quit();
            try {
                join();
            } catch (final InterruptedException e) {
                log.info("VncThread " + getClass().getName() + ": join was interrupted");
            }
        }
    }

}

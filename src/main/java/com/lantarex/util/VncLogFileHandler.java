/*
 * Moves FileHandler's writing onto a background HandlerThread. publish and flush only post
 * messages, and the thread's queue runs them in posting order, so records reach the file in call
 * order. close posts its own message behind pending ones and waits for it.
 */
package com.lantarex.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.FileHandler;
import java.util.logging.LogRecord;

public class VncLogFileHandler extends FileHandler {

    private static final int MSG_FLUSH = 1001;
    private static final int MSG_PUBLISH = 1002;
    private static final int MSG_CLOSE = 1003;

    private static final long CLOSE_TIMEOUT_MS = 3000;

    private final Handler handler;
    /**
     * Starts true and turns false only once handler exists; close waits for it to become true
     * again.
     */
    private final AtomicBoolean closed = new AtomicBoolean(true);
    private final HandlerThread handlerThread = new HandlerThread("File Log Thread");

    public VncLogFileHandler(String pattern, boolean append) throws IOException {
        super(pattern, append);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_FLUSH:
                        VncLogFileHandler.super.flush();
                        break;
                    case MSG_PUBLISH:
                        VncLogFileHandler.super.publish((LogRecord) msg.obj);
                        break;
                    case MSG_CLOSE:
                        VncLogFileHandler.super.close();
                        // Setting and notifying under the same lock that close waits on keeps the
                        // signal from being missed.
                        synchronized (closed) {
                            closed.set(true);
                            closed.notifyAll();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        closed.set(false);
    }

    @Override
    public void flush() {
        Message.obtain(handler, MSG_FLUSH).sendToTarget();
    }

    @Override
    public void publish(final LogRecord record) {
        Message.obtain(handler, MSG_PUBLISH, record).sendToTarget();
    }

    @Override
    public void close() {
        Message.obtain(handler, MSG_CLOSE).sendToTarget();
        // The wait runs against a fixed deadline: after a wake at 1200 ms, timeout becomes 1800,
        // so interrupts and early wakes never stretch the total past 3000 ms.
        final long endTime = SystemClock.uptimeMillis() + CLOSE_TIMEOUT_MS;
        long timeout = CLOSE_TIMEOUT_MS;
        synchronized (closed) {
            while (closed.get() == false && timeout > 0) {
                try {
                    closed.wait(timeout);
                } catch (InterruptedException e) {
                    // whatever, just wait again
                }
                timeout = endTime - SystemClock.uptimeMillis();
            }
        }
        // quit discards any messages still queued. If the close message had not run by the
        // deadline, the file is closed on this thread instead.
        handlerThread.quit();
        if (closed.get() == false) {
            // the close message was not executed in time, so let's close it manually
            super.close();
            closed.set(true);
        }
    }
}

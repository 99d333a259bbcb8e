/*
 * Template for clipboard bridges: ClipboardMonitor, the concrete subclass made by create, supplies
 * the three abstract hooks, and the package-private wrappers setEnabled, setText and release drive
 * them. Reports flow from the subclass through notifyClipboardChanged to the ClipboardListener
 * held in ServiceConfig. The wrappers add no state of their own, so the subclass alone decides
 * what stop and start mean.
 */
package com.lantarex.vncserver.android.implementation;

import android.content.Context;

import com.lantarex.vncserver.core.VncException;

import java.util.logging.Logger;

/**
 * Base of the clipboard bridge between the device and the viewer: the subclass watches the
 * device clipboard and reports changes through notifyClipboardChanged, and writes text that the
 * viewer sends.
 */
public abstract class ClipboardBridge {
    private static final Logger LOGGER = Logger.getLogger("com.lantarex.serversdk");

    /** Receives the device clipboard text whenever it changes. */
    public interface ClipboardListener {
        void onClipboardChanged(String text);
    }

    /** What a bridge needs from the server: where to report clipboard changes. */
    public static class ServiceConfig {
        /**
         * Read only through notifyClipboardChanged.
         */
        final ClipboardListener listener;

        public ServiceConfig(ClipboardListener listener) {
            this.listener = listener;
        }
    }

    private final ServiceConfig config;
    private final Context context;

    protected ClipboardBridge(ServiceConfig config, Context context) {
        this.config = config;
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Called by the subclass; the listener runs on whichever thread the subclass calls from.
     */
    protected void notifyClipboardChanged(String text) {
        config.listener.onClipboardChanged(text);
    }

    /**
     * notifyText says whether the text already on the clipboard is reported when monitoring
     * starts.
     */
    public abstract void startMonitoring(boolean notifyText);

    public abstract void stopMonitoring();

    public abstract void setClipboardText(String text);

    /**
     * Makes a clipboard bridge for the session and starts watching the clipboard, without
     * reporting the text already on it. Returns null where the clipboard API is missing.
     */
    static ClipboardBridge create(ClipboardListener listener, Context context) {
        try {
            // The constructor and startMonitoring may both throw VncException; either way the
            // failure is logged and null is returned, so callers must handle a missing bridge.
            ClipboardBridge bridge = new ClipboardMonitor(new ServiceConfig(listener), context);
            bridge.startMonitoring(false);
            return bridge;
        } catch (VncException e) {
            LOGGER.severe("Clipboard not available: " + e.toString());
            return null;
        }
    }

    /**
     * Watches the clipboard afresh; with sendCurrent the text already on it is reported too.
     */
    void setEnabled(boolean sendCurrent) {
        // Stops before it starts, so each call begins monitoring from a stopped state.
        stopMonitoring();
        startMonitoring(sendCurrent);
    }

    void setText(String text) {
        setClipboardText(text);
    }

    /**
     * Only stops monitoring; setEnabled can start the bridge again.
     */
    void release() {
        stopMonitoring();
    }
}

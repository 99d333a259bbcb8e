/*
 * Watches the Android clipboard and writes to it through reflection, doing all clipboard work on
 * the main looper. startMonitoring creates a handler and posts message 0, which registers a
 * dynamic proxy as the primary-clip-changed listener; the proxy's invoke sends change events to
 * onClipboardChanged, which reads the text and notifies only when it differs from lastClipText.
 * setClipboardText posts message 2 so writeClipboard runs on the main thread. stopMonitoring
 * clears pending writes, posts message 1 to unregister the listener, and drops the handler.
 */
package com.lantarex.vncserver.android.implementation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lantarex.vncserver.core.VncException;
import com.lantarex.vncserver.core.VncServerCoreErrors;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.logging.Logger;

/**
 * Monitors the Android clipboard for updates and pushes them to a listener. The
 * monitor does not report text equal to the last text it read or set.
 */
public class ClipboardMonitor extends ClipboardBridge implements InvocationHandler {
	private static final Logger LOGGER = Logger.getLogger("com.lantarex.serversdk");
	/**
	 * Non-null only between start and stop; each start builds a new handler, and a null value
	 * makes setClipboardText drop its text.
	 */
	private Handler handler;
    private Class<?> listenerClass;
    private Object clipboardManager;
    private Object clipListener;
	/**
	 * Text last read by a change event or written by writeClipboard; touched only on the main
	 * thread, and null until the first of these.
	 */
	private String lastClipText;

    public ClipboardMonitor(ClipboardBridge.ServiceConfig config, Context context) throws VncException {
        super(config, context);
        // Get the Class for the clip change listener now, so that we know at
        // this point whether the clipboard API is available.
        try {
            // Failure here makes construction itself throw, so a monitor never exists without the
            // listener interface.
            listenerClass = Class.forName("android.content.ClipboardManager$OnPrimaryClipChangedListener");
        } catch (ClassNotFoundException e) {
            throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_INTERNAL_ERROR);
        }
    }

    /**
     * Start monitoring for clipboard change
     * 
     * @param notifyText
     *            whether to report any pre-existing clipboard content
     */
    @Override
    public synchronized void startMonitoring(boolean notifyText) {
		// A second start while running is ignored, including its notifyText value.
		if (handler != null)
			return;

		LOGGER.info("Starting clipboard monitor");
		handler = new ClipboardHandler(this, notifyText);
		// Message 0 connects to the clipboard manager on the main thread.
		handler.sendMessage(Message.obtain(handler, 0));
	}

    /**
     * Halt clipboard monitoring
     */
    @Override
    public synchronized void stopMonitoring() {
		if (handler != null) {
			// remove any pending set messages, if possible
			handler.removeMessages(2);
			// Queued on the old handler, so the listener is removed even though the field is
			// cleared right after.
			handler.sendMessage(Message.obtain(handler, 1));
			handler = null;
		}
	}

    /*
     * Read clipboard, must be called on main thread.
     */
	private String readClipboard() throws VncException {
        // An absent clip, item or text all yield the empty string; only a reflection failure
        // throws.
        String clip = "";
		try {
			Method getPrimaryClip = clipboardManager.getClass().getMethod("getPrimaryClip");
			Object clipData = getPrimaryClip.invoke(clipboardManager);
			if (clipData != null) {
                Method getItemAt = clipData.getClass().getMethod("getItemAt", int.class);
                // Only the first item of the clip is read.
                Object item = getItemAt.invoke(clipData, 0);
                if (item != null) {
                    Method coerceToText = item.getClass().getMethod("coerceToText", Context.class);
                    // coerceToText with the context turns non-text items into text.
                    CharSequence text = (CharSequence) coerceToText.invoke(item, this.getContext());
                    LOGGER.info("getClipboard successfully got clipboard");
                    if (text != null) {
                        clip = text.toString();
                    }
                }
            }
		}
		catch (Exception e) {
			LOGGER.severe("Unable to get clipboard: " + e.toString());
			throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_INTERNAL_ERROR);
		}

		return clip;
	}

    /**
     * Set the clipboard text
     * 
     * @param clipboard
     *            new clipboard text
     */
    @Override
    public void setClipboardText(String clipboard) {
        // Read once into a local, so both uses see the same handler even if stopMonitoring clears
        // the field meanwhile. It is null before start and after stop: the text is then dropped.
        Handler handler = this.handler;
        if (handler == null)
            return;
        Message message = Message.obtain(handler, 2, clipboard);
        handler.sendMessage(message);
    }

	private void writeClipboard(String clipboard) throws VncException {
		try {
			LOGGER.info("setClipboard requested");
			Class<?> clipDataClass = Class.forName("android.content.ClipData");
			Method newPlainText = clipDataClass.getMethod("newPlainText", CharSequence.class, CharSequence.class);
			if (newPlainText != null) {
				// The string is used as both the clip label and its text.
				Object clipData = newPlainText.invoke(null, clipboard, clipboard);
				Method setPrimaryClip = clipboardManager.getClass().getMethod("setPrimaryClip", clipDataClass);
				if (setPrimaryClip != null) {
					// Recorded before setPrimaryClip so the change event caused by this write
					// finds equal text and is not reported back.
					lastClipText = clipboard;
					setPrimaryClip.invoke(clipboardManager, clipData);
					LOGGER.info("setClipboard successfully set clipboard");
					return;
				}
			}
			LOGGER.severe("Unable to set clipboard");
		}
		catch (Exception e) {
			LOGGER.severe("Unable to set clipboard: " + e.toString());
		}

		// Reached after a logged exception or a missing method.
		throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_INTERNAL_ERROR);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Proxy handler for the listener interface: the clip-change callback goes to
        // onClipboardChanged on the thread it arrives on.
        if (method.getName().equals("onPrimaryClipChanged")) {
            onClipboardChanged();
            return null;
        }
        if (method.getName().equals("equals")) {
            // equals answers by proxy identity.
            return proxy == args[0];
        }
        return null;
    }

    /*
     * Handle clipboard change event, must be called on main thread.
     */
	private void onClipboardChanged() {
		LOGGER.info("clipboardChangeDetected");
		String newClipboard = null;
		try {
			newClipboard = readClipboard();
		}
		catch (VncException e) {
			LOGGER.severe("Ignored clipboard change because couldn't get clipboard value");
		}
		// An empty string still counts as a successful read; null means readClipboard threw.
		if (newClipboard != null	/* The read was successful */
			&& !newClipboard.equals(lastClipText)) {
			LOGGER.info("sending clipboard to monitor");
			notifyClipboardChanged(newClipboard);
			lastClipText = newClipboard;
		}
	}

	private static class ClipboardHandler extends Handler {
		/**
		 * Weak, so a queued message is skipped once the monitor has been collected.
		 */
		private WeakReference<ClipboardMonitor> monitor;
		/**
		 * The notifyText value from startMonitoring.
		 */
		private boolean enabled;

		ClipboardHandler(ClipboardMonitor monitor, boolean enabled) {
            // Handle messages on the main thread.
            super(Looper.getMainLooper());
			this.enabled = enabled;
			this.monitor = new WeakReference<ClipboardMonitor>(monitor);
		}

		@Override
		public void handleMessage(Message msg) {
			ClipboardMonitor m = monitor.get();
			if (m != null) {
				m.processMessage(msg, enabled);
			}
		}
	}

	/**
	 * Message codes: 0 registers the listener, 1 removes it, 2 writes msg.obj to the clipboard.
	 */
	private void processMessage(Message msg, boolean enabled) {
		switch (msg.what) {
		case 0:
			LOGGER.info("Connecting to clipboard manager");

            Context context = this.getContext();
            clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE);
            try {
                Method method = clipboardManager.getClass().getMethod("addPrimaryClipChangedListener", listenerClass);
                if (method != null) {
                    // The proxy implements only listenerClass and sends every call to this
                    // monitor's invoke.
                    clipListener = Proxy.newProxyInstance(ClipboardMonitor.class.getClassLoader(), new Class<?>[] { listenerClass }, this);
                    method.invoke(clipboardManager, clipListener);
                    LOGGER.info("Successfully added clipboard listener");

                    if (enabled) {
                        try {
                            LOGGER.info("Retrieving initial clipboard value");
                            // The initial text is sent without the lastClipText check and does not
                            // update it.
                            notifyClipboardChanged(readClipboard());
                        }
                        catch (VncException e) {
                            LOGGER.severe("Ignored initial clipboard send because couldn't get clipboard value");
                        }
                    }
                } else {
                    LOGGER.severe("Unable to register for clipboard changes: couldn't instantiate clip change listener");
                }
            } catch (Exception ex) {
                LOGGER.severe("Unable to register for clipboard changes: " + ex.toString());
            }

			break;
		case 1:
			LOGGER.info("Disconnecting from clipboard manager");
            try {
                // If clipboardManager was never set, the exception is caught and logged as a
                // warning.
                Method method = clipboardManager.getClass().getMethod("removePrimaryClipChangedListener", listenerClass);
                method.invoke(clipboardManager, clipListener);
            } catch (Exception e) {
                LOGGER.warning("Failed to remove clip change listener: " + e.toString());
            }
			LOGGER.info("Successfully removed clipboard listener");
			break;
		case 2:
			LOGGER.info("Setting clipboard content");
			// The string posted by setClipboardText; writeClipboard failures are only logged.
			String newClipboard = (String) msg.obj;
			try {
				writeClipboard(newClipboard);
			}
			catch (VncException e) {
				LOGGER.severe("Failed to set clipboard: " + e.toString());
			}
			break;
		}
	}
}

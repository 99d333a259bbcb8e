package com.lantarex.vncserver.android.implementation;

import android.graphics.Rect;
import android.os.Handler;
import android.os.RemoteControl;

import com.lantarex.vncserver.android.VncDisplayInformationManager;
import com.lantarex.vncserver.core.VncPixelFormat;

import java.util.HashSet;
import java.util.logging.Logger;

/**
 * Generates DisplayListener callbacks. Supports being called from any thread
 * with {@link #onRemoteControlChanged(RemoteControl)} and
 * {@link #onPixelFormatChanged(VncPixelFormat)}.
 */
class DisplayInfoManager extends VncDisplayInformationManager implements FrameBufferListener {
	private static final Logger LOGGER = Logger.getLogger("com.lantarex.serversdk");

	private final HashSet<Listener> listeners = new HashSet<Listener>();
	private final Rect screenRect = new Rect();
	private final Rect lastScreenRect = new Rect();
	private VncPixelFormat pixelFormat = null;
	private VncPixelFormat lastPixelFormat = null;
	/**
	 * Listeners not yet told the current state. They move to listeners under the lock, and their
	 * first callbacks run outside it.
	 */
	private HashSet<Listener> pendingListeners = new HashSet<Listener>();

	/**
	 * The single handler that is used to fire listener dispatches
	 */
	private Handler handler;

	/**
	 * Moves pending listeners to the listener set and tells them the current
	 * screen size and pixel format.
	 */
	private final Runnable notifyListenersTask = new Runnable() {
		@Override
		public final void run() {
			final Rect newLastScreenRect;
			final VncPixelFormat newLastPixelFormat;
			final HashSet<Listener> newPendingListeners;
			synchronized (DisplayInfoManager.this) {
				// Already drained by an earlier run, since several posts can queue before one
				// runs.
				if (pendingListeners.isEmpty()) {
					return;
				}
				newLastScreenRect = new Rect(lastScreenRect);
				// Sends the last dispatched values, not ones still queued. A queued size or format
				// task delivers those later, because the listener is by then in listeners.
				newLastPixelFormat = (lastPixelFormat != null ? new VncPixelFormat(lastPixelFormat) : null);
				newPendingListeners = pendingListeners;
				listeners.addAll(pendingListeners);
				pendingListeners = new HashSet<Listener>();
			}

			// Callbacks run outside the lock on copies, so listener code may add or remove
			// listeners.
			for (Listener listener : newPendingListeners) {
				listener.screenSizeChangedCb(newLastScreenRect);
				listener.sessionPixelFormatChangedCb(newLastPixelFormat);
			}
		}
	};

	/**
	 * A listener to inform developers when a screen resolution change occurs.
	 */
	private final Runnable screenSizeTask = new Runnable() {
		@Override
		public final void run() {
			final Rect newLastScreenRect;
			final HashSet<Listener> newListeners;
			synchronized (DisplayInfoManager.this) {
				// Unchanged since the last dispatch, so repeated posts of this task collapse to
				// one callback.
				if (screenRect.equals(lastScreenRect)) {
					return;
				}
				lastScreenRect.set(screenRect);
				newLastScreenRect = new Rect(lastScreenRect);
				newListeners = (HashSet<Listener>) listeners.clone();
			}

			for (Listener listener : newListeners) {
				listener.screenSizeChangedCb(newLastScreenRect);
			}
		}
	};

	/**
	 * A listener to inform developers when a pixel format change occurs.
	 */
	private final Runnable pixelFormatTask = new Runnable() {
		@Override
		public final void run() {
			final HashSet<Listener> newListeners;
			final VncPixelFormat newLastPixelFormat;
			synchronized (DisplayInfoManager.this) {
				if (pixelFormatsEqual(pixelFormat, lastPixelFormat)) {
					return;
				}
				// Stored by reference. Listeners get a copy.
				lastPixelFormat = pixelFormat;
				newLastPixelFormat = (lastPixelFormat != null ? new VncPixelFormat(lastPixelFormat) : null);
				newListeners = (HashSet<Listener>) listeners.clone();
			}

			for (Listener listener : newListeners) {
				listener.sessionPixelFormatChangedCb(newLastPixelFormat);
			}
		}
	};

	/**
	 * Instantiate a new display info manager.
	 * <p/>
	 * The handler determines which thread fires callbacks. If it is null, no
	 * handler callbacks are fired, but remote control information is still
	 * cached.
	 */
	DisplayInfoManager(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Reset tracking state.
	 */
	synchronized void reset() {
		pendingListeners.clear();
		listeners.clear();
		if (handler != null) {
			handler.removeCallbacks(screenSizeTask);
			handler.removeCallbacks(pixelFormatTask);
			handler.removeCallbacks(notifyListenersTask);
			// After reset no tasks are posted, and new listeners join the set directly without
			// initial callbacks.
			handler = null;
		}
		screenRect.setEmpty();
		// Emptied so the next size report counts as a change.
		lastScreenRect.setEmpty();
	}

	@Override
	public synchronized void addListener(Listener listener) {
		// Check if the listener is already attached
		if (listeners.contains(listener) || pendingListeners.contains(listener)) {
			return;
		}

		// Hold the listener as pending until it has been told the current state
		pendingListeners.add(listener);
		postListenerUpdate();
	}

	@Override
	public synchronized void removeListener(Listener listener) {
		// Remove any observer on the list regardless of the threading state
		pendingListeners.remove(listener);
		listeners.remove(listener);
	}

	/**
	 * Derives view rectangle dimensions from a remote control device and issues
	 * updates to listeners, if any. If remoteControl is unavailable though,
	 * silently ignore the call.
	 */
	@Override
	public void onRemoteControlChanged(RemoteControl remoteControl) {
		if (remoteControl != null) {
			try {
				RemoteControl.DeviceInfo ri = remoteControl.getDeviceInfo();
				int width = ri.fbWidth;
				int height = ri.fbHeight;

				/*
				 * For an odd display orientation, swap the dimensions.
				 */
				if ((ri.displayOrientation & 1) == 1) {
					width = ri.fbHeight;
					height = ri.fbWidth;
				}

				synchronized (this) {
					screenRect.set(0, 0, width, height);
					postScreenSizeUpdate();
				}
			} catch (RemoteControl.ServiceExitedException e) {
				// Ignore RemoteControl exceptions
			}
		}
	}

	@Override
	public void onPixelFormatChanged(VncPixelFormat vncPixelFormat) {
		synchronized (this) {
			pixelFormat = vncPixelFormat;
			postPixelFormatUpdate();
		}
	}

	private synchronized void postScreenSizeUpdate() {
		if (handler != null) {
			handler.post(screenSizeTask);
		}
	}

	private synchronized void postPixelFormatUpdate() {
		if (handler != null) {
			handler.post(pixelFormatTask);
		}
	}

	/**
	 * Dispatch a listener update, if possible. If there is no handler then
	 * the pending listeners are just moved to the listener set.
	 */
	private synchronized void postListenerUpdate() {
		if (handler != null) {
			handler.post(notifyListenersTask);
		} else {
			// No handler: listeners join immediately and receive no initial state.
			listeners.addAll(pendingListeners);
			pendingListeners.clear();
		}
	}

	private static final boolean pixelFormatsEqual(VncPixelFormat one, VncPixelFormat two) {
		// Two nulls are equal. Null and non-null are not.
		return (one != null && one.equals(two)) || (one == null && two == null);
	}
}

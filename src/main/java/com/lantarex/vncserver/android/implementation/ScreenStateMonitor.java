package com.lantarex.vncserver.android.implementation;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.os.RemoteControl;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Monitors screen state change events and notifies its listeners of changes to
 * whether the screen is considered "locked".
 */
public class ScreenStateMonitor implements RemoteControlListener {

    private Context context;

    private KeyguardManager keyguardManager;

    private PowerManager powerManager;

    private ScreenStateReceiver receiver;

    private boolean remoteControlActive;

    private IntentFilter intentFilter;

    /**
     * The receiver is registered only while a remote control is attached and at least one listener
     * exists. Broadcasts iterate it without the lock, so it is copied on each change.
     */
    private CopyOnWriteArraySet<ScreenStateListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Listens out for screen state changes while we're attached to the remote
     * control, and informs the screen state monitor class of them, so it can
     * notify its own listeners.
     */
    private class ScreenStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            notifyListeners();
        }

    }

    /**
     * Provides the ability to listen out for when the screen goes on or off
     * (or is locked/unlocked)
     */
    public interface ScreenStateListener {

        void onScreenStateChanged(boolean locked);

    }

    ScreenStateMonitor(final Context context) {
        this.context = context;
        keyguardManager = (KeyguardManager)context
                .getSystemService(Context.KEYGUARD_SERVICE);
        powerManager = (PowerManager)context
                .getSystemService(Context.POWER_SERVICE);

        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
    }

    synchronized void stop() {
        unregisterReceiver();
        listeners.clear();
    }

    synchronized void addListener(final ScreenStateListener listener) {
        final boolean wasEmpty = listeners.isEmpty();
        listeners.add(listener);
        // When the first listener arrives while attached, registerReceiver notifies every
        // listener. A later listener is told the current state directly instead.
        if (wasEmpty && remoteControlActive) {
            registerReceiver();
        } else {
            if (remoteControlActive) {
                listener.onScreenStateChanged(isScreenLocked());
            }
        }
    }

    synchronized void removeListener(final ScreenStateListener listener) {
        listeners.remove(listener);
        // The receiver is unregistered when the last listener is removed, and is registered again
        // on the next add.
        if (listeners.isEmpty()) {
            unregisterReceiver();
        }
    }

    private void registerReceiver() {
        // The null check prevents registering the receiver twice.
        if (receiver == null) {
            receiver = new ScreenStateReceiver();
            context.registerReceiver(receiver, intentFilter);
            // Delivers the current state immediately, without waiting for the next broadcast.
            notifyListeners();
        }
    }

    private void unregisterReceiver() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private void notifyListeners() {
        final boolean locked = isScreenLocked();
        for (final ScreenStateListener listener : listeners) {
            listener.onScreenStateChanged(locked);
        }
    }

    @Override
    public synchronized void onRemoteControlAttached(
            final RemoteControl remoteControl) {
        remoteControlActive = true;
        if (!listeners.isEmpty()) {
            registerReceiver();
        }
    }

    @Override
    public synchronized void onRemoteControlDetached() {
        remoteControlActive = false;
        // Listeners are kept across a detach, so a later attach registers the receiver again.
        unregisterReceiver();
    }

    /**
     * Counts as locked when the screen is off or the keyguard is restricting input.
     */
    public boolean isScreenLocked() {
        return !powerManager.isScreenOn()
                || keyguardManager.inKeyguardRestrictedInputMode();
    }

}

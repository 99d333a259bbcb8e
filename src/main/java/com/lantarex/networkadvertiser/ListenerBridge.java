/*
 * Carries the native advertiser's stop event back into Java: it frees the multicast lock taken
 * when the advertiser started, then tells the application's listener with the error code.
 */
package com.lantarex.networkadvertiser;

import com.lantarex.networkadvertisersdk.VNCNetworkAdvertiserListener;

/**
 * The object the native advertiser calls back: it releases the multicast lock that start took
 * and passes the event on to the application's listener.
 */
class ListenerBridge {
    private final NetworkAdvertiserImpl advertiser;
    private final VNCNetworkAdvertiserListener listener;

    ListenerBridge(NetworkAdvertiserImpl advertiser, VNCNetworkAdvertiserListener listener) {
        this.advertiser = advertiser;
        this.listener = listener;
    }

    // Called from native code when a started advertiser stops (stop, destroy or an error).
    void onStopped(int errorCode) {
        // The lock is freed before the listener runs, so it is released even if the listener
        // throws.
        advertiser.releaseMulticastLock();
        listener.advertiserStopped(advertiser, errorCode);
    }
}

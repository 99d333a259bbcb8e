package com.lantarex.networkadvertisersdk;

/**
 * Told of the advertiser's events through ListenerBridge.
 */
public interface VNCNetworkAdvertiserListener {
    /** Advertising has stopped; errorCode is 0 after stop() or destroy(). */
    void advertiserStopped(VNCNetworkAdvertiser advertiser, int errorCode);
}

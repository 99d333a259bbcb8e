/*
 * Wraps the native handle of an advertiser icon; release sets it to 0 once the native icon is
 * freed.
 */
package com.lantarex.networkadvertiser;

import com.lantarex.networkadvertisersdk.VNCNetworkAdvertiserIcon;

/**
 * An icon held by the native advertiser, known by its native handle.
 */
class NetworkAdvertiserIcon implements VNCNetworkAdvertiserIcon {
    /**
     * Not final, because release sets it to 0.
     */
    private long handle;

    NetworkAdvertiserIcon(long handle) {
        this.handle = handle;
    }

    /**
     * Returns 0 after release.
     */
    long getHandle() {
        return handle;
    }

    // Called once the native icon is freed; a later iconRelease passes 0, which the native side
    // refuses.
    void release() {
        handle = 0;
    }
}

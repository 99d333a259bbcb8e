/*
 * Checked exception wrapping an SDK error code; the message holds only the number, so callers read
 * getErrorCode to act on it.
 */
package com.lantarex.networkadvertisersdk;

/**
 * Failure of an advertiser call; carries the SDK's error code (AdvertiserSdk.getErrorString
 * names it).
 */
public class VNCNetworkAdvertiserException extends Exception {
    private final int errorCode;

    public VNCNetworkAdvertiserException(int errorCode) {
        super("VNC network advertiser error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

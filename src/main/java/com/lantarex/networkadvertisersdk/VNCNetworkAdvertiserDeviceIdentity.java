/*
 * Plain holder of the device's identity strings, all public and mutable.
 */
package com.lantarex.networkadvertisersdk;

/**
 * The identities of the device that setDeviceIdentity advertises.
 */
public class VNCNetworkAdvertiserDeviceIdentity {
    public String deviceId;
    public String imei;
    public String wifiMacAddr;
}

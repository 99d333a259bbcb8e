/*
 * The advertiser calls an application can make. A typical order of use is: add licences, register
 * network interfaces, set the device and server details with icons from iconCreate, then start. A
 * started advertiser that ends through stop, destroy or an error is reported to the listener's
 * advertiserStopped with an error code. Icons are released through iconRelease, and a released
 * icon's handle becomes 0.
 */
package com.lantarex.networkadvertisersdk;

import java.io.InputStream;
import java.util.UUID;

/**
 * A network advertiser, made by AdvertiserSdk.createAdvertiser. Only the members that
 * NetworkAdvertiserImpl implements.
 */
public interface VNCNetworkAdvertiser {
    /**
     * Declares no checked exception, unlike most members here.
     */
    void destroy();

    /**
     * Has the same result as the String overload; the licence is read from a stream instead.
     */
    byte[] addLicense(InputStream licenseStream) throws VNCNetworkAdvertiserException;

    byte[] addLicense(String licenseData) throws VNCNetworkAdvertiserException;

    int getProperty(int propertyId) throws VNCNetworkAdvertiserException;

    String getPropertyString(int propertyId) throws VNCNetworkAdvertiserException;

    void setParameter(String parameter, String value) throws VNCNetworkAdvertiserException;

    String getParameter(String parameter) throws VNCNetworkAdvertiserException;

    /**
     * Registers the interface together with the MTU it should use.
     */
    void registerInterface(String networkInterface, int mtu) throws VNCNetworkAdvertiserException;

    void unregisterInterface(String networkInterface);

    /**
     * Returns an icon that can be passed to setGlobalServerDetails and later to iconRelease.
     */
    VNCNetworkAdvertiserIcon iconCreate(VNCNetworkAdvertiserIconDetails iconDetails,
            byte[] iconData) throws VNCNetworkAdvertiserException;

    void iconRelease(VNCNetworkAdvertiserIcon icon) throws VNCNetworkAdvertiserException;

    void setDeviceDetails(String friendlyName, String manufacturerName,
            String manufacturerURL, String modelDescription, String modelName,
            UUID uuid, String modelNumber) throws VNCNetworkAdvertiserException;

    void setDeviceIdentity(VNCNetworkAdvertiserDeviceIdentity multiIdentity)
            throws VNCNetworkAdvertiserException;

    /**
     * Takes icons from iconCreate; an icon that has been released holds handle 0.
     */
    void setGlobalServerDetails(VNCNetworkAdvertiserServerDetails globalSvrDetails,
            VNCNetworkAdvertiserIcon[] icons) throws VNCNetworkAdvertiserException;

    void start() throws VNCNetworkAdvertiserException;

    /**
     * Declares no exception: errors that happen while stopping reach the listener as the error
     * code of advertiserStopped.
     */
    void stop();

    void globalServerCommandStringResult(String cmd, String cmdResult)
            throws VNCNetworkAdvertiserException;
}

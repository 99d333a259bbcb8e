/*
 * Wraps a native advertiser handle. The constructor creates the handle and an optional Wi-Fi
 * multicast lock. Each API method checks that the handle is still nonzero, passes its arguments to
 * an overloaded native call, and turns a nonzero int result into VNCNetworkAdvertiserException.
 * Once destroy clears the handle, the throwing methods fail with code 13 and the void ones do
 * nothing. start takes the multicast lock through a counter and gives it back only if the native
 * start fails, while the public releaseMulticastLock lets it go otherwise.
 */
package com.lantarex.networkadvertiser;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.lantarex.networkadvertisersdk.VNCNetworkAdvertiser;
import com.lantarex.networkadvertisersdk.VNCNetworkAdvertiserDeviceIdentity;
import com.lantarex.networkadvertisersdk.VNCNetworkAdvertiserException;
import com.lantarex.networkadvertisersdk.VNCNetworkAdvertiserIcon;
import com.lantarex.networkadvertisersdk.VNCNetworkAdvertiserIconDetails;
import com.lantarex.networkadvertisersdk.VNCNetworkAdvertiserListener;
import com.lantarex.networkadvertisersdk.VNCNetworkAdvertiserServerDetails;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.UUID;
import java.util.logging.Logger;

public class NetworkAdvertiserImpl implements VNCNetworkAdvertiser {
    private static final Logger LOG = Logger.getLogger("com.lantarex.networkadvertisersdk");

    /**
     * Zero means never created or already destroyed, and every guard tests only this field.
     */
    private long nativeHandle;
    private Context context;
    private WifiManager.MulticastLock multicastLock;
    /**
     * Counts acquire requests so that the non-reference-counted lock is acquired on the first
     * request and released when the count falls back to zero.
     */
    private int lockCount;

    private ListenerBridge bridge;

    public NetworkAdvertiserImpl(Context context, VNCNetworkAdvertiserListener listener) throws VNCNetworkAdvertiserException  {
        // Both are required, and code 1 is used throughout this class for rejected arguments.
        if (context == null || listener == null) {
            throw new VNCNetworkAdvertiserException(1);
        }
        this.context = context;
        bridge = new ListenerBridge(this, listener);
        // A null service only logs a warning and leaves multicastLock null, which turns both lock
        // helpers into no-ops.
        WifiManager wifi = (WifiManager)this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Create a multicast lock to force reception of multicast packets
        // while advertising.
        if (wifi != null) {
            multicastLock = wifi.createMulticastLock("com.lantarex.networkadvertisersdk");

            if (multicastLock == null) {
                LOG.severe("Failed to create MulticastLock for multicast packet reception");
                throw new VNCNetworkAdvertiserException(13);
            }

            // lockCount does the counting instead, so one release call on the lock drops it
            // whatever the count was.
            multicastLock.setReferenceCounted(false);
            lockCount = 0;
        }
        else {
            LOG.warning("Failed to find WifiManager service, assuming Wifi is not supported");
        }

        // The bridge is handed to native code, and a zero handle means creation failed; the lock
        // exists at this point but is not yet held.
        nativeHandle = a(bridge);
        if (nativeHandle == 0) {
            LOG.severe("Failed to create VNC Automotive Network Advertiser");
            throw new VNCNetworkAdvertiserException(13);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Frees the native side when destroy was never called; destroy does nothing if the handle
        // is already zero.
        destroy();
    }

    private void ensureNotDestroyed() throws VNCNetworkAdvertiserException {
        if (nativeHandle == 0) {
            LOG.severe("Called API on destroyed VNC Automotive Network Advertiser object");
            throw new VNCNetworkAdvertiserException(13);
        }
    }

    /**
     * Lets the void methods skip quietly on a destroyed object instead of throwing.
     */
    private boolean isNotDestroyed() {
        try {
            ensureNotDestroyed();
            return true;
        } catch(VNCNetworkAdvertiserException e) {
            return false;
        }
    }

    private void checkResult(int result) throws VNCNetworkAdvertiserException {
        if (result != 0) {
            throw new VNCNetworkAdvertiserException(result);
        }
    }

    private synchronized void acquireMulticastLock() {
        if (multicastLock == null) return;

        // Only the step from 0 to 1 acquires, so two start calls give a count of 2 and one
        // acquire.
        lockCount++;
        if (lockCount == 1)
            multicastLock.acquire();
    }

    public synchronized void releaseMulticastLock() {
        if (multicastLock == null) return;

        lockCount--;

        if (lockCount == 0)
            multicastLock.release();

        // A release with no matching acquire takes the count below zero and throws; no lock call
        // is made in that case.
        if (lockCount < 0)
            throw new RuntimeException("MulticastLock under-locked " + "com.lantarex.networkadvertisersdk");
    }

    @Override
    public void destroy() {
        // The guard makes a second destroy, such as the one from finalize, do nothing.
        if (nativeHandle != 0) {
            e();
            nativeHandle = 0;
            bridge = null;
        }
    }

    @Override
    public byte[] addLicense(InputStream licenseStream)
            throws VNCNetworkAdvertiserException {
        String licenseData;

        try {
            // Read input stream into string and use String implementation
            final int BUFFER_SIZE = 512;
            // The license text is decoded as UTF-8 in chunks of up to 512 chars, then handed to
            // the String overload.
            InputStreamReader input = new InputStreamReader(licenseStream, "UTF-8");
            StringBuilder output = new StringBuilder();
            char[] buffer = new char[BUFFER_SIZE];
            int bytesRead = 0;
            // read returns -1 at end of stream, which ends the loop.
            while ((bytesRead = input.read(buffer, 0, buffer.length)) > 0) {
                output.append(buffer, 0, bytesRead);
            }

            licenseData = output.toString();
        }
        catch (UnsupportedEncodingException ex) {
            // Decoding errors and read errors are both reported as code 18.
            throw new VNCNetworkAdvertiserException(18);
        }
        catch (IOException ex) {
            throw new VNCNetworkAdvertiserException(18);
        }

        return addLicense(licenseData);
    }

    @Override
    public byte[] addLicense(String licenseData)
            throws VNCNetworkAdvertiserException {
        ensureNotDestroyed();

        // The native call writes into this 16-byte buffer, which is returned only when the call
        // gives 0.
        byte[] uid = new byte[16];
        checkResult(a(licenseData, uid));
        return uid;
    }

    @Override
    public int getProperty(int propertyId) throws VNCNetworkAdvertiserException {
        ensureNotDestroyed();

        // Only property 0 is accepted, and any other id fails with code 1 before native code is
        // reached.
        if (propertyId != 0) {
            throw new VNCNetworkAdvertiserException(1);
        }
        return b(propertyId);
    }

    @Override
    public String getPropertyString(int propertyId) throws VNCNetworkAdvertiserException {
        ensureNotDestroyed();

        // There are currently no string type properties defined
        throw new VNCNetworkAdvertiserException(1);
    }

    @Override
    public void setParameter(String parameter, String value)
            throws VNCNetworkAdvertiserException {
        ensureNotDestroyed();

        checkResult(a(parameter, value));
    }

    @Override
    public String getParameter(String parameter)
            throws VNCNetworkAdvertiserException {
        ensureNotDestroyed();

        // Only these three names, compared ignoring case, can be read back; setParameter passes
        // any name on and relies on the native result.
        if (!parameter.equalsIgnoreCase("Log")
                && !parameter.equalsIgnoreCase("SSDPAdvertisementExpiryDuration")
                && !parameter.equalsIgnoreCase("SSDPAdvertisementInterval")) {
            throw new VNCNetworkAdvertiserException(1);
        }

        String value = a(parameter);
        // A null from native code is reported as code 13 rather than returned.
        if (value == null) {
            throw new VNCNetworkAdvertiserException(13);
        }

        return value;
    }

    @Override
    public void registerInterface(String networkInterface, int mtu) throws VNCNetworkAdvertiserException {
        ensureNotDestroyed();

        checkResult(a(networkInterface, mtu));
    }

    @Override
    public void unregisterInterface(String networkInterface) {
        if (isNotDestroyed()) {
            b(networkInterface);
        }
    }

    @Override
    public VNCNetworkAdvertiserIcon iconCreate(
            VNCNetworkAdvertiserIconDetails iconDetails, byte[] iconData)
            throws VNCNetworkAdvertiserException {
        ensureNotDestroyed();

        // Width, height and depth must all be nonzero, and the MIME type and data must be
        // non-empty.
        if (iconDetails.mimeType.isEmpty() || iconDetails.width == 0 || iconDetails.height == 0 ||
            iconDetails.depth == 0 || iconData == null || iconData.length == 0) {
            throw new VNCNetworkAdvertiserException(1);
        }

        long nativeIconHandle = a(iconDetails.mimeType, iconDetails.width,
                iconDetails.height, iconDetails.depth, iconData);
        // A zero icon handle means native creation failed.
        if (nativeIconHandle == 0) {
            throw new VNCNetworkAdvertiserException(13);
        }

        return new NetworkAdvertiserIcon(nativeIconHandle);
    }

    @Override
    public void iconRelease(VNCNetworkAdvertiserIcon icon)
            throws VNCNetworkAdvertiserException {
        ensureNotDestroyed();

        // Only NetworkAdvertiserIcon exposes the handle through getHandle, so icons from any other
        // implementation are rejected.
        if (!(icon instanceof NetworkAdvertiserIcon)) {
            throw new VNCNetworkAdvertiserException(1);
        }

        final NetworkAdvertiserIcon iconImpl = (NetworkAdvertiserIcon) icon;
        checkResult(a(iconImpl.getHandle()));
        // The Java icon is marked released only after the native call succeeds, because
        // checkResult throws first on failure.
        iconImpl.release();
    }

    @Override
    public void setDeviceDetails(String friendlyName, String manufacturerName,
            String manufacturerURL, String modelDescription, String modelName,
            UUID uuid, String modelNumber) throws VNCNetworkAdvertiserException {
        ensureNotDestroyed();

        // The UUID is passed with a uuid: prefix, as in uuid:123e4567-e89b-12d3-a456-426614174000.
        String uuidString = "uuid:" + uuid.toString();

        checkResult(a(friendlyName, manufacturerName,
                manufacturerURL, modelDescription, modelName, uuidString, modelNumber));
    }

    @Override
    public void setDeviceIdentity(VNCNetworkAdvertiserDeviceIdentity multiIdentity) throws VNCNetworkAdvertiserException {
        ensureNotDestroyed();

        // This method supplies the platform name and OS release; the caller does not.
        String platform = "Android";
        String version = Build.VERSION.RELEASE;

        checkResult(a(multiIdentity.deviceId,
                multiIdentity.imei, multiIdentity.wifiMacAddr, platform, version));
    }

    @Override
    public void setGlobalServerDetails(
            VNCNetworkAdvertiserServerDetails globalSvrDetails,
            VNCNetworkAdvertiserIcon[] icons)
            throws VNCNetworkAdvertiserException {
        ensureNotDestroyed();

        long[] nativeIcons = null;
        // A null array reaches native code as null, and an empty array gives an empty long array.
        if (icons != null) {
            int count = icons.length;
            nativeIcons = new long[count];
            for (int i = 0; i < count; i++) {
                // Any element that is not a NetworkAdvertiserIcon, null included, stops the call
                // with code 1 before anything reaches native code.
                if (!(icons[i] instanceof NetworkAdvertiserIcon)) {
                    throw new VNCNetworkAdvertiserException(1);
                }

                NetworkAdvertiserIcon iconImpl = (NetworkAdvertiserIcon)icons[i];
                nativeIcons[i] = iconImpl.getHandle();
            }
        }

        checkResult(a(globalSvrDetails.name,
                globalSvrDetails.version, globalSvrDetails.manufacturer, nativeIcons));
    }

    @Override
    public void start() throws VNCNetworkAdvertiserException {
        ensureNotDestroyed();

        // The lock is taken before the native start so that multicast reception is already on when
        // advertising begins.
        acquireMulticastLock();

        try
        {
            checkResult(f());
        }
        catch (VNCNetworkAdvertiserException ex) {
            // Undoes the acquire so that a failed start leaves the count where it was before the
            // call.
            releaseMulticastLock();
            throw ex;
        }
    }

    @Override
    public void stop() {
        if (isNotDestroyed()) {
            // The multicast lock stays held after stop and is dropped only through
            // releaseMulticastLock.
            g();
        }
    }

    @Override
    public void globalServerCommandStringResult(String cmd, String cmdResult) throws VNCNetworkAdvertiserException {
        ensureNotDestroyed();

        // Passes a command and its result string to native code, and a nonzero status throws.
        checkResult(b(cmd, cmdResult));
    }

    // Native interface
    private native long a(ListenerBridge listener);
    /**
     * The native methods reuse the names a and b as overloads, so each call above reaches its
     * native function through its argument types alone.
     */
    private native void e();
    private native int a(String licenseData, byte[] uid);
    private native void b(String networkInterface);
    private native int a(long iconHandle);
    private native int a(String networkInterface, int mtu);
    private native long a(String mimeType, int width, int height, int depth, byte[] data);
    private native int a(String androidDeviceIdentity, String imeiDeviceIdentity,
                         String wifiMACDeviceIdentity, String platformName, String platformVersion);
    private native int a(String friendlyName, String manufacturerName,
            String manufacturerURL, String modelDescription, String modelName, String uuidString,
            String modelNumber);
    private native int a(String serverName, String serverVersion,
            String serverManufacturer, long[] icons);
    private native int f();
    private native void g();
    private native int a(String parameter, String value);
    private native String a(String parameter);
    private native int b(String cmd, String cmdResult);
    private native String c(int property);
    private native int b(int property);
}

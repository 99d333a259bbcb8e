/*
 * Static entry point that loads the native libraries, caches the result of native call g, and then
 * either builds an advertiser or passes version and error-string queries to native calls. Every
 * public method first goes through the synchronized ensureInitialized, so initialization runs once
 * and later calls reuse the cached result. A nonzero cached result is thrown again as
 * VNCNetworkAdvertiserException on every later call, without retrying. The version getters turn
 * that failure into a logged -1 and getErrorString turns it into null, while createAdvertiser
 * passes the exception to its caller.
 */
package com.lantarex.networkadvertiser;

import android.content.Context;

import com.lantarex.networkadvertisersdk.VNCNetworkAdvertiser;
import com.lantarex.networkadvertisersdk.VNCNetworkAdvertiserException;
import com.lantarex.networkadvertisersdk.VNCNetworkAdvertiserListener;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AdvertiserSdk {
    private static NativeLibraryLoader loader = new NativeLibraryLoader();
    /**
     * Set only after loading and the native call both return; if loading throws, it stays false
     * and the next call tries again.
     */
    private static boolean initialized = false;
    private static final Logger LOG = Logger.getLogger("com.lantarex.networkadvertisersdk");
    /**
     * Kept for the life of the class, so a result of 5 gives VNCNetworkAdvertiserException(5) on
     * every call.
     */
    private static int initResult;

    private static Class<VNCNetworkAdvertiserException> getExceptionClass() {
        return VNCNetworkAdvertiserException.class;
    }

    private static synchronized void ensureInitialized() throws VNCNetworkAdvertiserException {
        if (!initialized) {
            // An UnsatisfiedLinkError thrown here escapes every public method, because they catch
            // only VNCNetworkAdvertiserException.
            loader.loadNativeLibraries();
            initResult = g();
            initialized = true;
        }
        // Checked on every call, not only the first, so callers that come after a failed
        // initialization still see the exception.
        if (initResult != 0) {
            throw new VNCNetworkAdvertiserException(initResult);
        }
    }

    public static VNCNetworkAdvertiser createAdvertiser(Context context,
            VNCNetworkAdvertiserListener listener) throws VNCNetworkAdvertiserException {
        ensureInitialized();

        // The new object makes its own native handle and can still fail with its own exception.
        return new NetworkAdvertiserImpl(context, listener);
    }

    public static int getMajorVersion() {
        try {
            ensureInitialized();
            return i();
        }
        catch (VNCNetworkAdvertiserException e) {
            LOG.log(Level.SEVERE, "Failed to initialize SDK", e);
            return -1;
        }
    }

    public static int getMinorVersion() {
        try {
            ensureInitialized();
            return j();
        }
        catch (VNCNetworkAdvertiserException e) {
            LOG.log(Level.SEVERE, "Failed to initialize SDK", e);
            return -1;
        }
    }

    public static int getRevision() {
        try {
            ensureInitialized();
            return k();
        }
        catch (VNCNetworkAdvertiserException e) {
            LOG.log(Level.SEVERE, "Failed to initialize SDK", e);
            return -1;
        }
    }

    public static int getBuildNumber() {
        try {
            ensureInitialized();
            return l();
        }
        catch (VNCNetworkAdvertiserException e) {
            LOG.log(Level.SEVERE, "Failed to initialize SDK", e);
            return -1;
        }
    }

    public static String getErrorString(int errorCode) {
        try {
            ensureInitialized();
            return b(errorCode);
        }
        catch (VNCNetworkAdvertiserException e) {
            LOG.log(Level.SEVERE, "Failed to initialize SDK", e);
            // Unlike the other getters that return -1 on failure, this
            // returns null.
            return null;
        }
    }

    // Native interface
    private static native void h();
    private static native int g();
    private static native int i();
    private static native int j();
    private static native int k();
    private static native int l();
    private static native String b(int errorCode);
}

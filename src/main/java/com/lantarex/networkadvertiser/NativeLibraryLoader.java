package com.lantarex.networkadvertiser;

import android.os.Build;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.logging.Logger;

public class NativeLibraryLoader {
    private boolean loaded;

    private static final Logger LOG = Logger.getLogger("com.lantarex.networkadvertisersdk");
    private static String[] getSupportedAbis() {
        try {
            // Access SUPPORTED_ABIS through reflection; it is only read on
            // API level 21 and later.
            Field supportedAbis = Build.class.getField("SUPPORTED_ABIS");
            // SUPPORTED_ABIS is defined as static field therefore pass null as
            // the object instance.
            return (String[])supportedAbis.get(null);
        } catch (NoSuchFieldException e) {
            // SUPPORTED_ABIS doesn't exist on this version of Android.
        } catch (IllegalAccessException e) {
            // This should not be possible as all fields in Build are public.
            // Handle this case like if SUPPORTED_ABIS didn't exist.
        }
        // Empty when the field is missing or unreadable, so the diagnostic log shows [].
        return new String[0];
    }
    private static String[] getCpuAbiList() {
        // Before API level 21 the platform exposes only these two ABI fields.
        return new String[] { Build.CPU_ABI, Build.CPU_ABI2 };
    }
    private static String[] getAbiList() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getSupportedAbis();
        }
        return getCpuAbiList();
    }
    public synchronized void loadNativeLibraries() throws UnsatisfiedLinkError {
        if (!loaded) {
            try {
                System.loadLibrary("vncnetworkadvertisersdk");
                System.loadLibrary("vncnetworkadvertiserjni");

                // Set only after both libraries load, so a failure lets a later call try again.
                loaded = true;
            }
            catch (UnsatisfiedLinkError e) {
                LOG.severe("Failed to load native libaries, check that the correct shared libraries for the OS ABI are provided in the APK.");
                // The ABI list is logged only to help diagnose a mismatched APK; the original
                // error is rethrown unchanged.
                LOG.severe("SUPPORTED_ABIS: " + Arrays.toString(getAbiList()));
                throw e;
            }
        }
    }
};

/* vi: set ts=4 sw=4 : */

package com.lantarex.vncserver.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lantarex.vncserver.android.implementation.VncServerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

@RunWith(RobolectricTestRunner.class)
public class VncServerCreateTest {

    @Test
    public void createGetsAsFarAsTheNativeLibrary() {
        final List<LogRecord> severe = new ArrayList<>();
        Handler capture = new Handler() {
            @Override public void publish(LogRecord r) {
                if (r.getLevel() == Level.SEVERE) severe.add(r);
            }
            @Override public void flush() {}
            @Override public void close() {}
        };
        Logger core = Logger.getLogger("com.lantarex.serversdk");
        core.addHandler(capture);
        VncServerListener listener = (VncServerListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {VncServerListener.class},
                (proxy, method, args) -> null);
        try {
            VncServer server = VncServer.create(RuntimeEnvironment.getApplication(), listener);
            // With the native core on java.library.path the server is created idle.
            assertTrue(server instanceof VncServerImpl);
            assertEquals(0, server.getState());
        } catch (UnsatisfiedLinkError e) {
            // Without it, creation stops at the library load and says so.
            assertTrue(e.getMessage(), e.getMessage().contains("vncserver"));
            assertEquals("Failed to load vncserver native library, check that the correct shared"
                    + " library for the OS ABI is provided in the APK.", severe.get(0).getMessage());
        } finally {
            core.removeHandler(capture);
        }
    }
}

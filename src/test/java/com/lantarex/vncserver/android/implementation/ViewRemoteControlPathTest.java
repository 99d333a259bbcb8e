/*
 * Takes VncServerImpl from an availability check to a live remote control once every service that
 * injects keys or motion is blacklisted, leaving only ViewRemoteControl. A dynamic proxy stands in
 * for the listener and keeps only the availability value. Capture starts inside the connect, but
 * without a verified licence waitForRemoteControl fails with error 64 and no activity is launched.
 */
package com.lantarex.vncserver.android.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.lantarex.android.remote.view.ViewRemoteControl;
import com.lantarex.vncserver.android.VncRemoteControlInfo;
import com.lantarex.vncserver.android.VncServer;
import com.lantarex.vncserver.android.VncServerListener;
import com.lantarex.vncserver.core.VncException;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** VncServerImpl reaches the SDK's own view-only service once the others are blacklisted. */
@RunWith(RobolectricTestRunner.class)
public class ViewRemoteControlPathTest {
    @Test
    public void viewServiceStartsCaptureAndIsStoppedByTheLicenceCheck() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final List<Integer> availability = new ArrayList<Integer>();
        // Every callback except remoteControlAvailableCb is ignored, and of that one only the
        // second argument is kept.
        VncServerListener listener = (VncServerListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {VncServerListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("remoteControlAvailableCb")) availability.add((Integer) args[1]);
                    return null;
                });
        VncServerImpl server = (VncServerImpl) VncServer.create(app, listener);

        server.checkRemoteControlAvailable();
        // The availability callback arrives asynchronously, so the test polls until a value has
        // been recorded before it reads one.
        RfbTestClient.await(() -> !availability.isEmpty());
        assertEquals(0, (int) availability.get(0));
        // The view-only service is the one that injects nothing; the stand-in service is blacklisted.
        List<VncRemoteControlInfo> infos = server.getRemoteControlInfo();
        // Two services are listed, and exactly one of them reports neither key nor motion
        // injection.
        assertEquals(2, infos.size());
        for (VncRemoteControlInfo info : infos) {
            // Blacklisting every injecting service leaves the view-only one as the only candidate
            // that ensureRemoteControl can pick.
            if (info.getKeyInjectionSupport() || info.getMotionInjectionSupport()) server.blacklistRemoteControl(info, true);
        }

        // startCapture runs inside the connect: no licence text verifies, so it reports 3, which
        // the server turns into error 64, and no projection is requested.
        assertTrue(server.ensureRemoteControl());
        assertTrue(server.getRemoteControl() instanceof ViewRemoteControl);
        assertEquals(64, assertThrows(VncException.class, server::waitForRemoteControl).errorCode);
        // No activity was started, which confirms that the failed check stopped capture before any
        // projection request.
        assertNull(shadowOf(app).getNextStartedActivity());
        // This test builds its own server rather than extending SessionTestBase, so it has to
        // destroy the server itself.
        server.destroy();
    }
}

/*
 * Pins the error codes that registerExtension and sendExtensionMessage raise. Registering is
 * allowed only while idle, and needs a valid, unused name within a limit of 20 extensions. Sending
 * is refused before any session and for lengths over 4096 or below zero, and a 4096-byte message
 * reaches the viewer once the viewer has enabled the extension.
 */
package com.lantarex.vncserver.android.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lantarex.vncserver.android.VncExtension;
import com.lantarex.vncserver.android.VncExtensionListener;
import com.lantarex.vncserver.android.VncServer;
import com.lantarex.vncserver.core.VncException;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The state, name and size rules of registerExtension and sendExtensionMessage. */
@RunWith(RobolectricTestRunner.class)
public class VncExtensionRulesTest extends SessionTestBase {
    /**
     * Released by the first extensionEnabled call, whichever extension it concerns.
     */
    private final CountDownLatch enabledSeen = new CountDownLatch(1);

    private final VncExtensionListener listener = new VncExtensionListener() {
        public void extensionMessageReceived(VncServer s, VncExtension e, byte[] b, int off, int len) {
        }

        public void extensionEnabled(VncServer s, VncExtension e, boolean enabled) {
            enabledSeen.countDown();
        }
    };

    private static void assertRefused(int code, ThrowingRunnable call) {
        // Runs the call and returns nothing; it fails unless a VncException with exactly this
        // error code is thrown.
        assertEquals(code, assertThrows(VncException.class, call).errorCode);
    }

    @Test
    public void sendChecksStateAndSize() throws Exception {
        VncExtension ext = server.registerExtension("test.echo", listener);
        // Before any session exists, sending is refused with 2, the same code used below for
        // registering once a session is running.
        assertRefused(2, () -> server.sendExtensionMessage(ext, new byte[1], 0, 1));
        RfbTestClient c = RfbTestClient.session(server, events, RfbTestClient.freePort());
        // Registering is for the idle state only.
        assertRefused(2, () -> server.registerExtension("test.late", listener));

        // Over 4096 or negative is refused; 4096 goes through once the viewer has enabled it.
        assertRefused(60, () -> server.sendExtensionMessage(ext, new byte[4097], 0, 4097));
        assertRefused(60, () -> server.sendExtensionMessage(ext, new byte[1], 0, -1));
        // An empty message from the viewer is enough to enable the extension, which the latch
        // confirms before the send.
        c.extension("test.echo", new byte[0]);
        assertTrue(enabledSeen.await(10, TimeUnit.SECONDS));
        server.sendExtensionMessage(ext, new byte[4096], 0, 4096);
        // The message arrives whole, 4096 bytes.
        assertEquals(4096, c.expect(200, 4).data.length);
        c.close();
    }

    @Test
    public void registerChecksNames() throws Exception {
        char[] longName = new char[256];
        Arrays.fill(longName, 'a');
        // The dot at index 1 makes the name otherwise well formed, so only its 256-character
        // length can cause the refusal.
        longName[1] = '.';
        // An empty name, a name without a dot and a name with a hyphen are all refused with 60.
        for (String bad : new String[]{"", "nodot", "bad-char.x", new String(longName)}) {
            assertRefused(60, () -> server.registerExtension(bad, listener));
        }
        server.registerExtension("a.b", listener);
        // Registering the same name a second time is refused with 65.
        assertRefused(65, () -> server.registerExtension("a.b", listener));
        for (int i = 1; i < 20; i++) {
            server.registerExtension("x.e" + i, listener);
        }
        // "a.b" plus x.e1 to x.e19 makes 20 extensions, so a 21st is refused with 66.
        assertRefused(66, () -> server.registerExtension("x.e20", listener));
    }
}

package com.lantarex.vncserver.android.implementation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lantarex.vncserver.android.VncExtension;
import com.lantarex.vncserver.android.VncExtensionListener;
import com.lantarex.vncserver.android.VncServer;
import com.lantarex.vncserver.core.VncException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VncExtensionTest {
    private final RfbTestClient.Events events = new RfbTestClient.Events();
    private final LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<String>();
    private VncServerImpl server;

    private final VncExtensionListener listener = new VncExtensionListener() {
        public void extensionMessageReceived(VncServer s, VncExtension e, byte[] b, int off, int len) {
            heard.add("message:" + new String(b, off, len));
        }

        public void extensionEnabled(VncServer s, VncExtension e, boolean enabled) {
            heard.add("enabled:" + enabled);
        }
    };

    @Before
    public void setUp() {
        server = RfbTestClient.startServer(events);
    }

    @After
    public void tearDown() {
        server.reset();
        server.destroy();
    }

    private String next() throws InterruptedException {
        return heard.poll(10, TimeUnit.SECONDS);
    }

    private interface Call {
        void run() throws VncException;
    }

    private static void assertRefused(int code, Call call) {
        try {
            call.run();
            fail("accepted");
        } catch (VncException e) {
            assertEquals(code, e.errorCode);
        }
    }

    @Test
    public void viewerEnablesExtensionAndMessagesFlowBothWays() throws Exception {
        VncExtension ext = server.registerExtension("test.echo", listener);
        int port = RfbTestClient.freePort();
        server.listen(port);
        events.await("listening");
        RfbTestClient c = RfbTestClient.connect(port);
        events.await("connected");
        server.accept(true);
        c.handshakeNone();
        events.await("running");

        // A name nobody registered is dropped; the first message on the registered one enables it.
        c.extension("test.other", "lost".getBytes());
        c.extension("test.echo", "hello".getBytes());
        assertEquals("enabled:true", next());
        assertEquals("message:hello", next());
        c.extension("test.echo", "again".getBytes());
        assertEquals("message:again", next());

        server.sendExtensionMessage(ext, "xreplyx".getBytes(), 1, 5);
        RfbTestClient.Message m = c.expect(200, 4);
        assertEquals("test.echo", m.name);
        assertArrayEquals("reply".getBytes(), m.data);

        // Size rules while running: over 4096 or negative is refused, 4096 goes through.
        assertRefused(60, () -> server.sendExtensionMessage(ext, new byte[4097], 0, 4097));
        assertRefused(60, () -> server.sendExtensionMessage(ext, new byte[1], 0, -1));
        server.sendExtensionMessage(ext, new byte[4096], 0, 4096);
        assertEquals(4096, c.expect(200, 4).data.length);
        // Registering is for the idle state only.
        assertRefused(2, () -> server.registerExtension("test.late", listener));

        c.close();
        events.await("disconnected");
        assertEquals("enabled:false", next());
        assertRefused(2, () -> server.sendExtensionMessage(ext, new byte[1], 0, 1));
    }

    @Test
    public void registerExtensionChecksNames() throws Exception {
        char[] longName = new char[256];
        Arrays.fill(longName, 'a');
        longName[1] = '.';
        for (String bad : new String[]{"", "nodot", "bad-char.x", new String(longName)}) {
            assertRefused(60, () -> server.registerExtension(bad, listener));
        }
        server.registerExtension("a.b", listener);
        assertRefused(65, () -> server.registerExtension("a.b", listener));
        for (int i = 1; i < 20; i++) {
            server.registerExtension("x.e" + i, listener);
        }
        assertRefused(66, () -> server.registerExtension("x.e20", listener));
    }
}

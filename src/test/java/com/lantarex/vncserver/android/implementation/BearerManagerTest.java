/*
 * Tests BearerManager's table of bearers keyed by type name, and the two default TCP bearers
 * behind "L" and "C". Bearers are added by class or by class name and built through either a
 * Context constructor or a no-argument one; names lists them through getBearerInfo. The connection
 * tests parse a command string, pick the bearer by its type and exchange one byte each way with a
 * plain socket on 127.0.0.1. Further tests check the error codes for refused, taken and invalid
 * addresses, and that closing a listening connection ends a blocked establish.
 */
package com.lantarex.vncserver.android.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.lantarex.vncserver.android.VncCommandString;
import com.lantarex.vncserver.core.VncBearer;
import com.lantarex.vncserver.core.VncBearerCallbacks;
import com.lantarex.vncserver.core.VncBearerInfo;
import com.lantarex.vncserver.core.VncCommandStringBase;
import com.lantarex.vncserver.core.VncConnection;
import com.lantarex.vncserver.core.VncException;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BearerManager's bearers, and the TCP bearers exchanging bytes with a socket on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class BearerManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * An empty anonymous implementation, which compiles only because every VncBearerCallbacks
     * method has a default body.
     */
    private static final VncBearerCallbacks CALLBACKS = new VncBearerCallbacks() {};

    /** A bearer made through its (Context) constructor. */
    public static class ContextBearer implements VncBearer {
        /**
         * Kept so the test can see which constructor the manager used; it is null when built
         * through PlainBearer.
         */
        final Context context;

        public ContextBearer(Context context) {
            this.context = context;
        }

        public VncBearerInfo getInfo() {
            return info("CTX");
        }

        public VncConnection createConnection(VncCommandStringBase cmd, VncBearerCallbacks cb) {
            return null;
        }
    }

    /** A bearer made through its no-argument constructor. */
    public static class PlainBearer extends ContextBearer {
        public PlainBearer() {
            super(null);
        }

        @Override
        public VncBearerInfo getInfo() {
            return info("PLAIN");
        }
    }

    /**
     * Returns the same text for name, full name and description, so names sees the value passed
     * here.
     */
    static VncBearerInfo info(final String name) {
        return new VncBearerInfo() {
            public String getName() { return name; }
            public String getFullName() { return name; }
            public String getDescription() { return name; }
            public String getVersionString() { return "1"; }
        };
    }

    /**
     * Collects info names, not the keys given to addBearer: the bearer added as "X" shows up as
     * "CTX".
     */
    private static List<String> names(BearerManager manager) {
        List<String> names = new ArrayList<String>();
        for (VncBearerInfo i : Collections.list(manager.getBearerInfo())) {
            names.add(i.getName());
        }
        return names;
    }

    @Test
    public void defaultsAndAddedBearers() {
        BearerManager manager = new BearerManager(context);
        // The two defaults come first, in this order.
        assertEquals(List.of("L", "C"), names(manager));
        assertNull(manager.getBearer("X"));

        // ContextBearer has only the Context constructor, so the assertSame below shows the
        // manager passed its own context.
        manager.addBearer("X", ContextBearer.class);
        manager.addBearer("P", PlainBearer.class.getName());
        // Neither a missing class nor a class that is no bearer is added.
        manager.addBearer("M", "com.example.NoSuchBearer");
        manager.addBearer("S", String.class.getName());

        assertSame(context, ((ContextBearer) manager.getBearer("X")).context);
        assertTrue(manager.getBearer("P") instanceof PlainBearer);
        assertNull(manager.getBearer("M"));
        assertNull(manager.getBearer("S"));
        // Added bearers follow the defaults in the order they were added, and the refused "M" and
        // "S" leave no entry.
        assertEquals(List.of("L", "C", "CTX", "PLAIN"), names(manager));

        // A name given again replaces its bearer.
        manager.addBearer("L", PlainBearer.class);
        assertTrue(manager.getBearer("L") instanceof PlainBearer);
    }

    private static VncConnection connect(BearerManager manager, String cmd) throws VncException {
        VncCommandString c = VncCommandString.fromString(cmd);
        // Throws NullPointerException when no bearer is registered for the type, since getBearer
        // then returns null.
        return manager.getBearer(c.getType()).createConnection(c, CALLBACKS);
    }

    /** One byte each way between a connection and a plain socket. */
    private static void exchange(VncConnection connection, Socket peer) throws Exception {
        connection.getOutputStream().write(42);
        // Flushed so the byte leaves any buffering before the peer blocks on read.
        connection.getOutputStream().flush();
        assertEquals(42, peer.getInputStream().read());
        peer.getOutputStream().write(7);
        peer.getOutputStream().flush();
        assertEquals(7, connection.getInputStream().read());
    }

    @Test
    public void listeningConnectionAcceptsAViewer() throws Exception {
        VncConnection connection = connect(new BearerManager(context), "vnccmd:v=1;t=L;p=0;a=127.0.0.1");
        String local = connection.getLocalAddress();
        assertTrue(local, local.startsWith("127.0.0.1:"));
        // No viewer has connected yet.
        assertNull(connection.getRemoteAddress());
        int port = Integer.parseInt(local.substring(local.indexOf(':') + 1));

        // The viewer connects before establish is called, and its connection waits in the listen
        // backlog until establish accepts it.
        try (Socket viewer = new Socket("127.0.0.1", port)) {
            assertTrue(connection.establish());
            // After establish, the remote address is the viewer's end of the socket.
            assertEquals("127.0.0.1:" + viewer.getLocalPort(), connection.getRemoteAddress());
            exchange(connection, viewer);
        } finally {
            connection.close();
        }
    }

    @Test
    public void outgoingConnectionReachesAListeningViewer() throws Exception {
        // Bound to loopback only, with a backlog of 1, on a port the system picks.
        try (ServerSocket viewer = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            VncConnection connection = connect(new BearerManager(context),
                    "vnccmd:v=1;t=C;a=127.0.0.1;p=" + viewer.getLocalPort());
            // An outgoing connection has no local address before establish, but its remote address
            // comes straight from a and p.
            assertNull(connection.getLocalAddress());
            assertEquals("127.0.0.1:" + viewer.getLocalPort(), connection.getRemoteAddress());
            assertTrue(connection.establish());
            // accept runs only after establish has connected; the backlog holds the connection
            // until then.
            try (Socket accepted = viewer.accept()) {
                exchange(connection, accepted);
            } finally {
                connection.close();
            }
        }
    }

    private static int code(ThrowingRunnable call) {
        return assertThrows(VncException.class, call).errorCode;
    }

    @Test
    public void networkFailuresGiveTheirErrorCodes() throws Exception {
        BearerManager manager = new BearerManager(context);
        // Port 0 for an outgoing connection is refused with 25 as soon as the connection is
        // created.
        assertEquals(25, code(() -> connect(manager, "vnccmd:v=1;t=C;a=127.0.0.1;p=0")));
        // A missing port or address is an invalid command string.
        assertEquals(44, code(() -> connect(manager, "vnccmd:v=1;t=C;p=5900")));

        int freePort;
        // The open socket keeps the port taken, so listening on it fails with 24.
        try (ServerSocket taken = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            freePort = taken.getLocalPort();
            assertEquals(24, code(() -> connect(manager, "vnccmd:v=1;t=L;a=127.0.0.1;p=" + taken.getLocalPort())));
        }
        // Once taken closes, nothing listens on the port. Creating the connection still succeeds,
        // and the refusal appears only in establish, as 22.
        VncConnection refused = connect(manager, "vnccmd:v=1;t=C;a=127.0.0.1;p=" + freePort);
        assertEquals(22, code(refused::establish));
    }

    @Test
    public void closingWhileListeningEndsEstablishWithFalse() throws Exception {
        final VncConnection connection = connect(new BearerManager(context), "vnccmd:v=1;t=L;p=0;a=127.0.0.1");
        // Starts as true so that false can only come from establish returning it. An exception
        // ends the thread with true left in place.
        final boolean[] result = {true};
        Thread t = new Thread(() -> {
            try {
                result[0] = connection.establish();
            } catch (VncException e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        // Gives the thread time to reach establish and block waiting for a viewer before the
        // connection is closed.
        Thread.sleep(100);
        connection.close();
        // Waits at most five seconds, so an establish that never returns fails the isAlive check
        // instead of hanging the test.
        t.join(5000);
        assertFalse(t.isAlive());
        assertFalse(result[0]);
    }
}

/*
 * Exercises the server's security settings through RfbTestClient. Authentication type 3 moves the
 * state from 0 to 1 until a key is set or generated, and each login is passed to the app's authCb
 * and settled by authenticate. The setters reject out-of-range values and refuse changes while
 * listening. Encryption 1 needs a key before listen and ends each session with error 47. Licence
 * calls are refused, yet the server still serves while remote feature checks fail.
 */
package com.lantarex.vncserver.android.implementation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lantarex.vncserver.android.VncRemoteFeatureCheckListener;
import com.lantarex.vncserver.android.VncServer;
import com.lantarex.vncserver.core.VncException;
import com.lantarex.vncserver.core.VncLicenseNotValidException;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

@RunWith(RobolectricTestRunner.class)
public class VncSecurityTest extends SessionTestBase {
    private static int code(ThrowingRunnable call) {
        // Runs the call and returns the error code of the VncException it must throw.
        return assertThrows(VncException.class, call).errorCode;
    }

    @Test
    public void authTypeThreeFollowsTheAppsAnswer() throws Exception {
        server.setAuthentication(3);
        assertEquals(1, server.getState());
        // A three-byte key is accepted, and the state returns to 0.
        server.setKey(new byte[]{1, 2, 3});
        assertEquals(0, server.getState());
        int port = RfbTestClient.freePort();
        // One port serves both rounds, which works because the state returns to 0 after each
        // session.
        for (boolean valid : new boolean[]{true, false}) {
            server.listen(port);
            RfbTestClient c = RfbTestClient.connect(port);
            events.await("connected");
            // The incoming connection has to be accepted before the client can start its
            // handshake.
            server.accept(true);
            c.handshakePlain("user-" + valid, "secret");
            assertEquals("auth:user-" + valid, events.await("auth:"));
            // The server holds the client until the app answers through authenticate.
            server.authenticate(valid);
            // The RFB security result is a 4-byte int: 0 on success and 1 on failure.
            assertEquals(valid ? 0 : 1, c.in.readInt());
            if (valid) {
                c.clientInit();
                events.await("running");
                c.close();
                events.await("disconnected");
            } else {
                // A refusal ends the attempt with error 41 instead of going on to ClientInit.
                events.await("error:41");
                c.close();
            }
            assertEquals(0, server.getState());
        }
        // An authCb that throws counts as a refusal.
        events.authFault = new IllegalStateException("application fault");
        server.listen(port);
        RfbTestClient c = RfbTestClient.connect(port);
        events.await("connected");
        server.accept(true);
        c.handshakePlain("user", "secret");
        assertEquals(1, c.in.readInt());
        events.await("error:41");
        c.close();
    }

    @Test
    public void securitySettersKeepTheirRulesAndUnsupportedTypesEndTheSession() throws Exception {
        assertArrayEquals(new int[]{1}, server.getAuthentication());
        // Encryption 2, authentication type 5 and a five-entry type list are all rejected with 60.
        assertEquals(60, code(() -> server.setEncryption(2)));
        assertEquals(60, code(() -> server.setAuthentication(5)));
        assertEquals(60, code(() -> server.setAuthentication(new int[]{1, 1, 1, 1, 1})));
        server.setEncryption(1);
        assertEquals(1, server.getEncryption());
        // Encryption 1 without a key puts the state at 1, and listen is refused with 45 until
        // setKey.
        assertEquals(1, server.getState());
        int port = RfbTestClient.freePort();
        assertEquals(45, code(() -> server.listen(port)));
        server.setKey(new byte[]{1});

        // AES: the session ends with code 47, back in state 0.
        server.listen(port);
        events.await("listening");
        // While listening, both security setters are refused with 2.
        assertEquals(2, code(() -> server.setAuthentication(1)));
        assertEquals(2, code(() -> server.setEncryption(0)));
        RfbTestClient c = RfbTestClient.connect(port);
        events.await("error:47");
        // The server closes the socket without sending anything, so the first read hits end of
        // stream.
        assertEquals(-1, c.in.read());
        assertEquals(0, server.getState());
    }

    @Test
    public void generateKeyHandsTheKeyToKeygenCbAndReadiesTheServer() throws Exception {
        server.setAuthentication(3);
        assertEquals(1, server.getState());
        // No key is set here; the generated key reaches keygenCb, and the state returns to 0
        // without setKey.
        server.generateKey(2048);
        events.await("keygen");
        assertNotNull(events.key);
        assertEquals(0, server.getState());
    }

    @Test
    public void licencesAreRefusedAndTheServerStillServes() throws Exception {
        List<String> log = new CopyOnWriteArrayList<String>();
        Handler handler = new Handler() {
            public void publish(LogRecord r) { log.add(r.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        // Captures messages from the named logger, since the failed pre-connect check shows up
        // only in the log.
        Logger.getLogger("sdk.VncServerImpl").addHandler(handler);
        assertEquals(53, assertThrows(VncLicenseNotValidException.class,
                () -> server.addLicense("any licence text")).errorCode);
        server.addLicenseFeature(1, new byte[16]);
        server.provideLicenseFeature(1);
        // Adding and providing feature 1 still leaves the local check false and the expiry date
        // null.
        assertFalse(server.localFeatureCheck(new int[]{1}));
        assertNull(server.getLicenseExpiryDate());
        server.allLicensesAdded();
        Logger.getLogger("sdk.VncServerImpl").removeHandler(handler);
        assertTrue(log.contains("OLC pre-connect check failed: Revoked"));
        // The failed check is logged, but the state stays 0, so the server still serves.
        assertEquals(0, server.getState());

        List<Integer> failed = new CopyOnWriteArrayList<Integer>();
        // The tag returned by addRemoteFeatureCheck identifies this check in the failure callback,
        // and a success must never be reported.
        int tag = server.addRemoteFeatureCheck(new int[]{7}, new VncRemoteFeatureCheckListener() {
            public boolean remoteFeatureCheckFailed(VncServer s, int t) { failed.add(t); return false; }
            public void remoteFeatureCheckSucceeded(VncServer s, int t, int f) { fail(); }
        });
        RfbTestClient c = RfbTestClient.session(server, events, RfbTestClient.freePort());
        // By the time the session is set up, the failure has already been reported exactly once,
        // with that tag.
        assertEquals(List.of(tag), failed);
        c.close();
        events.await("disconnected");
    }
}

/*
 * Registers VncBtAudioRouter on the test server and talks to it as a viewer over its named
 * extension channel, checking each reply byte for byte. Requests are check (type 1), connect (2),
 * disconnect (3) and keep-alive (4). Robolectric's Bluetooth shadows supply the adapter, profiles,
 * device and bond state. The main looper is idled by hand, so the connect attempt and its delayed
 * outcome check run only when a test lets them.
 */
package com.lantarex.vncserver.android.implementation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import com.lantarex.btaudiorouter.VncBtAudioRouter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Collections;

/** The Bluetooth audio extension driven by a viewer over the stand-in's extension channel. */
@RunWith(RobolectricTestRunner.class)
public class VncBtAudioRouterTest extends SessionTestBase {
    private static final String NAME = "com.lantarex.bluetooth.audio";
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * The last pair of this address is not hex, so requests that use it exercise the bad-address
     * reply.
     */
    private static final String BAD = "00:11:22:33:44:ZZ";

    private final Application app = RuntimeEnvironment.getApplication();
    private VncBtAudioRouter router;
    private RfbTestClient c;
    private BluetoothHeadset headset;
    private BluetoothDevice device;

    @Before
    public void setUpRouter() {
        router = new VncBtAudioRouter(app);
    }

    @After
    public void closeViewer() throws Exception {
        if (c != null) {
            c.close();
        }
    }

    /** An enabled adapter with both profiles and the device at ADDRESS in the given bond state. */
    private void adapterWithDevice(int bondState) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadow = shadowOf(adapter);
        shadow.setEnabled(true);
        headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        // The headset proxy is kept so that tests can read and change its connected devices
        // directly.
        shadow.setProfileProxy(BluetoothProfile.HEADSET, headset);
        shadow.setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setBondState(bondState);
        // Only a bonded device is added to the bonded set; with BOND_NONE the set stays empty, so
        // connecting has to pair first.
        if (bondState == BluetoothDevice.BOND_BONDED) {
            shadow.setBondedDevices(Collections.singleton(device));
        }
    }

    private void session() throws Exception {
        // The router is registered before the viewer session starts, because extensions can only
        // be registered while the server is idle.
        router.register(server);
        c = RfbTestClient.session(server, events, RfbTestClient.freePort());
    }

    /** Header: sequence 1.1, big-endian type, 4 zero bytes; then the payload. */
    private static byte[] message(int type, Object... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Every message starts with the sequence bytes 1, 1.
        b.writeBytes(new byte[]{1, 1});
        // The buffer is zero-filled, so the 8 bytes are the big-endian type followed by four zero
        // bytes. message(3, ADDRESS), for example, comes to 2 + 8 + 17 = 27 bytes.
        b.writeBytes(ByteBuffer.allocate(8).putInt(type).array());
        for (Object p : parts) {
            if (p instanceof Integer) {
                b.writeBytes(ByteBuffer.allocate(4).putInt((Integer) p).array());
            } else if (p instanceof Byte) {
                b.write((Byte) p);
            } else {
                // Any part that is neither Integer nor Byte is treated as a String and written
                // without a length prefix.
                b.writeBytes(((String) p).getBytes());
            }
        }
        return b.toByteArray();
    }

    private void send(int type, Object... parts) throws Exception {
        c.extension(NAME, message(type, parts));
    }

    private void expect(int type, Object... parts) throws Exception {
        RfbTestClient.Message m = c.expect(200, 4);
        assertEquals(NAME, m.name);
        // The whole reply, header included, has to equal the encoding of the expected parts.
        assertArrayEquals(message(type, parts), m.data);
    }

    /** A keep-alive round trip: every earlier request has been handled when its reply comes. */
    private void keepAlive() throws Exception {
        send(4);
        // The reply to a keep-alive has type 4 and the single int 6.
        expect(4, 6);
    }

    private static void runMain(long ms) {
        // Idling runs everything posted to the main looper that is due within ms. With 0 only the
        // work that is already due runs; with 7000 the 7-second outcome check runs too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void checkConnectDisconnectAndErrors() throws Exception {
        adapterWithDevice(BluetoothDevice.BOND_BONDED);
        session();
        byte ok = 0;

        // Check: adapter on, bonded (10), class unknown (-1), query ok, nothing connected.
        send(1, ADDRESS);
        // The fields follow the comment above in order: status, adapter flag, bond state, class,
        // query status, connected profile and the echoed address.
        expect(1, ok, (byte) 1, (byte) 10, -1, ok, 0, ADDRESS);

        // Connect over HFP: the headset is asked to connect; the outcome check 7 s later gives 0.
        send(2, ADDRESS, 2, "");
        // The keep-alive reply proves the connect request has been handled, so the next looper run
        // finds the connect already posted.
        keepAlive();
        runMain(0);
        // Running the due work lets the router ask the headset proxy to connect, and the shadow
        // then lists the device.
        assertEquals(Collections.singletonList(device), headset.getConnectedDevices());
        runMain(7000);
        expect(2, ok, 2, ADDRESS);
        send(1, ADDRESS);
        // The check now reports profile 2 as connected where it showed 0 before.
        expect(1, ok, (byte) 1, (byte) 10, -1, ok, 2, ADDRESS);

        // Disconnect: the headset lets go, status 0.
        send(3, ADDRESS);
        expect(3, ok, ADDRESS);
        assertEquals(0, headset.getConnectedDevices().size());

        // Connected meanwhile (an auto-connect after bonding): the queued connect answers 0.
        send(2, ADDRESS, 2, "");
        keepAlive();
        // The device is connected through the shadow rather than by the router, so the queued
        // connect sees it at once and answers without the 7-second wait.
        shadowOf(headset).addConnectedDevice(device);
        runMain(0);
        expect(2, ok, 2, ADDRESS);
        send(3, ADDRESS);
        expect(3, ok, ADDRESS);

        // A bad address answers 6, unknown flags 5.
        send(2, BAD, 2, "");
        // The bad-address reply carries 0 in the profile field and echoes the address unchanged.
        expect(2, (byte) 6, 0, BAD);
        send(2, ADDRESS, 1, "");
        // Flags of 1 instead of 2 are refused with status 5.
        expect(2, (byte) 5, 0, ADDRESS);

        // Released with an outcome check pending (no receiver registered): no result follows.
        send(2, ADDRESS, 2, "");
        keepAlive();
        runMain(0);
        // The router is released while its outcome check is still posted. Idling past 7 s must
        // then produce no connect reply: if one were sent, the keep-alive's expect would read it
        // first and fail.
        router.disconnected();
        runMain(7000);
        keepAlive();
    }

    @Test
    public void connectPairsWithThePin() throws Exception {
        adapterWithDevice(BluetoothDevice.BOND_NONE);
        // setCreatedBond(true) makes the shadow accept the bond request, so the router goes on to
        // wait for pairing.
        shadowOf(device).setCreatedBond(true);
        session();

        send(2, ADDRESS, 2, "1234");
        keepAlive();
        runMain(0);
        Intent pairing = new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN);
        // A PIN-variant pairing request for the device is answered with the PIN from the connect
        // request, and the shadow records it.
        app.sendBroadcast(pairing);
        runMain(0);
        assertArrayEquals("1234".getBytes(), shadowOf(device).getPin());

        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // Once the bond-state broadcast shows the device bonded, the outcome check 7 s later
        // reports status 0 for profile 2.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        runMain(7000);
        expect(2, (byte) 0, 2, ADDRESS);
    }

    @Test
    public void withoutAdapterEveryRequestAnswersOne() throws Exception {
        // With Bluetooth reported as unsupported there is no adapter, so every request is answered
        // with status 1.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        session();
        byte none = 1;
        send(1, ADDRESS);
        // Besides the overall status, the query status is also 1, while the adapter flag, the
        // class and the connected profile are all 0.
        expect(1, none, (byte) 0, none, 0, none, 0, ADDRESS);
        send(2, ADDRESS, 2, "");
        expect(2, none, 0, ADDRESS);
        send(3, ADDRESS);
        expect(3, none, ADDRESS);
    }
}

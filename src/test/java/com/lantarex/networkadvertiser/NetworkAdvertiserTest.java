/*
 * Exercises the advertiser that AdvertiserSdk.createAdvertiser builds, checking its start and stop
 * life cycle against the lock count of Robolectric's shadowed WifiManager and the error codes its
 * calls throw. Every test gets a fresh advertiser whose stop callback appends each reported error
 * to stops, so the number and order of stop reports can be asserted. tearDown calls destroy even
 * when a test has already destroyed the advertiser, so a second destroy must not throw.
 */
package com.lantarex.networkadvertiser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.lantarex.networkadvertisersdk.VNCNetworkAdvertiser;
import com.lantarex.networkadvertisersdk.VNCNetworkAdvertiserDeviceIdentity;
import com.lantarex.networkadvertisersdk.VNCNetworkAdvertiserException;
import com.lantarex.networkadvertisersdk.VNCNetworkAdvertiserIcon;
import com.lantarex.networkadvertisersdk.VNCNetworkAdvertiserIconDetails;
import com.lantarex.networkadvertisersdk.VNCNetworkAdvertiserServerDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class NetworkAdvertiserTest {
    /**
     * Filled by the stop callback, with one entry per reported stop holding the error it was
     * given.
     */
    private final List<Integer> stops = new ArrayList<>();
    private Context context;
    private ShadowWifiManager wifi;
    private VNCNetworkAdvertiser advertiser;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        wifi = shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
        // The lambda records only the error and ignores the advertiser argument.
        advertiser = AdvertiserSdk.createAdvertiser(context, (adv, error) -> stops.add(error));
    }

    @After
    public void tearDown() {
        advertiser.destroy();
    }

    /**
     * Fails unless call throws VNCNetworkAdvertiserException whose getErrorCode equals code.
     */
    private static void assertCode(int code, ThrowingRunnable call) {
        assertEquals(code, assertThrows(VNCNetworkAdvertiserException.class, call).getErrorCode());
    }

    /**
     * Only width varies, so a zero width can be checked for refusal; the height of 48, depth of 24
     * and three data bytes stay fixed.
     */
    private VNCNetworkAdvertiserIcon createIcon(int width) throws Exception {
        VNCNetworkAdvertiserIconDetails details = new VNCNetworkAdvertiserIconDetails();
        details.mimeType = "image/png";
        details.width = width;
        details.height = 48;
        details.depth = 24;
        return advertiser.iconCreate(details, new byte[] { 1, 2, 3 });
    }

    @Test
    public void advertisesWithItsDetailsAndHoldsMulticastLockWhileStarted() throws Exception {
        advertiser.setDeviceDetails("Sample server", "Lantarex", "http://127.0.0.1/",
                "VNC server", "Sample", UUID.randomUUID(), "1");
        VNCNetworkAdvertiserDeviceIdentity identity = new VNCNetworkAdvertiserDeviceIdentity();
        identity.deviceId = "device-1";
        advertiser.setDeviceIdentity(identity);
        VNCNetworkAdvertiserIcon icon = createIcon(48);
        VNCNetworkAdvertiserServerDetails server = new VNCNetworkAdvertiserServerDetails();
        server.name = "VNC";
        server.version = "1.0";
        server.manufacturer = "Lantarex";
        advertiser.setGlobalServerDetails(server, new VNCNetworkAdvertiserIcon[] { icon });
        advertiser.registerInterface("lo", 1500);
        advertiser.setParameter("SSDPAdvertisementInterval", "300");
        // Parameter names match without regard to case: the value set under the mixed-case name
        // comes back under the lower-case one.
        assertEquals("300", advertiser.getParameter("ssdpadvertisementinterval"));

        advertiser.start();
        assertEquals(1, wifi.getActiveLockCount());
        // A refused second start gives its lock count back.
        assertCode(13, advertiser::start);
        assertEquals(1, wifi.getActiveLockCount());
        // Stopping gives the lock back. The second stop adds no entry to stops, so only one stop
        // with error 0 is reported.
        advertiser.stop();
        assertEquals(0, wifi.getActiveLockCount());
        advertiser.stop();
        assertEquals(List.of(0), stops);

        // The icon and interface are removed before the restart, and start still succeeds with
        // neither present.
        advertiser.iconRelease(icon);
        advertiser.unregisterInterface("lo");
        advertiser.start();
        assertEquals(1, wifi.getActiveLockCount());
        // Destroying while started releases the lock and reports a second stop with error 0. A
        // destroyed advertiser then refuses start with the same code as a double start.
        advertiser.destroy();
        assertEquals(0, wifi.getActiveLockCount());
        assertEquals(List.of(0, 0), stops);
        assertCode(13, advertiser::start);
    }

    @Test
    public void refusesEveryLicence() {
        // Both the string and the stream form of addLicense throw code 18 for this input.
        assertCode(18, () -> advertiser.addLicense("licence text"));
        assertCode(18, () -> advertiser.addLicense(
                new ByteArrayInputStream("licence text".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void invalidArgumentsGiveCodeOne() throws Exception {
        // A null stop callback is refused at creation, before any advertiser exists.
        assertCode(1, () -> AdvertiserSdk.createAdvertiser(context, null));
        assertCode(1, () -> advertiser.getProperty(1));
        assertCode(1, () -> advertiser.getPropertyString(0));
        assertCode(1, () -> advertiser.getParameter("Unknown"));
        assertCode(1, () -> createIcon(0));
        assertCode(1, () -> advertiser.iconRelease(null));
        assertCode(1, () -> advertiser.setGlobalServerDetails(
                new VNCNetworkAdvertiserServerDetails(), new VNCNetworkAdvertiserIcon[] { null }));
        // After all the refused calls, the advertiser still creates and releases a valid icon.
        VNCNetworkAdvertiserIcon icon = createIcon(48);
        advertiser.iconRelease(icon);
    }
}

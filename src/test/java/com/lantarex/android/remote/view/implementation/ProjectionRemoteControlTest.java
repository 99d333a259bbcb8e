/*
 * Tests ProjectionRemoteControl from the licence check to frame-buffer access and server-side
 * scaling. Licence texts reach it through a custom callback that answers with a list under texts.
 * The shared callbacks record each connection status and count device-info changes, so the
 * assertions read what the control reported. Licences are made with PkcsLicenseParserTest's
 * helpers: parsed by its TestKeyParser they are valid, while the stock parser refuses them, which
 * stands for a licence that fails to verify.
 */
package com.lantarex.android.remote.view.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.RemoteControl;

import com.lantarex.android.remote.view.ViewRemoteControl;
import com.lantarex.license.ConstantCodes;
import com.lantarex.license.LicenseParser;
import com.lantarex.license.PkcsLicenseParserTest;
import com.lantarex.license.RemoteControlProxy;
import com.lantarex.license.VirtualDisplayManager;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProjectionRemoteControlTest {
    /**
     * Statuses in the order connectionStatus reported them; JUnit makes a fresh instance for each
     * test, so the list starts empty.
     */
    final List<Integer> statuses = new ArrayList<Integer>();
    int deviceInfoChanges;

    final RemoteControl.ICallbacks callbacks = new RemoteControl.ICallbacks() {
        public void connectionStatus(int status) { statuses.add(status); }
        public void deviceInfoChanged() { deviceInfoChanges++; }
        public void authorizationChanged(boolean control, boolean rotation) {}
    };

    /** Answers the licence-texts request as VncServerImpl does, with the given texts. */
    static RemoteControl.ICustomCallbacks texts(String... texts) {
        // Ignores the request and puts the given texts, possibly none, into the reply bundle under
        // texts.
        return (request, data) -> data.putStringArrayList("texts", new ArrayList<String>(Arrays.asList(texts)));
    }

    /**
     * Parses a version-1 licence with no expiry that provides the given feature ids, using the
     * test key, so the result is valid.
     */
    static LicenseParser testParsed(int... provides) throws Exception {
        LicenseParser parser = new PkcsLicenseParserTest.TestKeyParser();
        parser.parse(new ByteArrayInputStream(
                PkcsLicenseParserTest.licence(1, 0, provides, 0, false).getBytes()));
        return parser;
    }

    @Test
    public void withoutValidLicenceCaptureReportsThreeAndAsksForNoProjection() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A licence providing the feature, but made with a key that is not the SDK's. (No licence
        // text at all is ViewRemoteControlPathTest's case.)
        String made = PkcsLicenseParserTest.licence(1, 0, new int[] {ConstantCodes.REMOTE_VIEW.getFeatureId()}, 0, false);
        RemoteControl rc = ViewRemoteControl.getRemoteControl(app, callbacks, texts(made, "not a licence"));
        // Status 3 is the only one reported, and no activity is started, so no projection request
        // reaches the user.
        assertEquals(Collections.singletonList(3), statuses);
        assertNull(shadowOf(app).getNextStartedActivity());
        rc.release();
    }

    @Test
    public void supportsFeatureAgreesWithProvides() throws Exception {
        ProjectionRemoteControl rc = new ProjectionRemoteControl(
                RuntimeEnvironment.getApplication(), callbacks, texts());
        int view = ConstantCodes.REMOTE_VIEW.getFeatureId();
        LicenseParser with = testParsed(ConstantCodes.CODE_3.getFeatureId(), view);
        LicenseParser without = testParsed(ConstantCodes.CODE_3.getFeatureId());
        // supportsFeature is true only when a parsed licence provides REMOTE_VIEW; CODE_3 alone,
        // or no licence at all, gives false.
        assertTrue(rc.supportsFeature(Collections.singleton(with)));
        assertFalse(rc.supportsFeature(Collections.singleton(without)));
        assertFalse(rc.supportsFeature(Collections.<LicenseParser>emptySet()));
    }

    @Test
    public void licensedSessionServesFrameBufferAndAnswersScaling() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Starts the projection first, so the capture has a virtual display to use.
        VirtualDisplayManager.start(app, MediaProjectionCaptureTest.grant());
        // Stands for a session whose licence verified: the test's own subclass, as for the parser.
        ProjectionRemoteControl session = new ProjectionRemoteControl(app, callbacks, texts()) {
            @Override
            protected boolean isLicensed() { return true; }
        };
        // An empty anonymous subclass of RemoteControlProxy, through which the session is called
        // as a RemoteControl client would call it.
        RemoteControl rc = new RemoteControlProxy(session) {};
        session.startCapture();
        // startCapture on a licensed session reports status 0, once.
        assertEquals(Collections.singletonList(0), statuses);

        RemoteControl.DeviceInfo info = rc.getDeviceInfo();
        int w = info.fbWidth, h = info.fbHeight;
        // Asking for the frame buffer in the reported pixel format gives a descriptor and a size
        // of 4 bytes per pixel, and after that the device info also describes the buffer's layout.
        RemoteControl.MemoryAreaInformation mem = rc.getFrameBufferFd(info.fbPixelFormat, true);
        assertNotNull(mem.getParcelFd());
        assertEquals(w * h * 4, mem.getSize());
        info = rc.getDeviceInfo();
        assertEquals(Arrays.asList(w, h, w, PixelFormat.RGBA_8888), Arrays.asList(info.frameBufferWidth,
                info.frameBufferHeight, info.frameBufferStride, info.frameBufferFormat));
        // grabScreen answers the whole frame as its changed rectangle.
        assertEquals(new Rect(0, 0, w, h), rc.grabScreen(true));

        Bundle scale = new Bundle();
        scale.putInt("width", w / 2);
        scale.putInt("height", h / 2);
        // A request to scale to half size answers err 0, fires one device-info change, and the
        // frame width becomes w / 2.
        assertEquals(0, rc.customClientRequest("com.lantarex.serversidescaling", scale).getInt("err"));
        assertEquals(1, deviceInfoChanges);
        assertEquals(w / 2, rc.getDeviceInfo().frameBufferWidth);
        // A width of -1 answers err -1, and a request name the control does not know gets null.
        scale.putInt("width", -1);
        assertEquals(-1, rc.customClientRequest("com.lantarex.serversidescaling", scale).getInt("err"));
        assertNull(rc.customClientRequest("com.lantarex.other", scale));

        rc.release();
        // After release, every call fails with ServiceExitedException.
        assertThrows(RemoteControl.ServiceExitedException.class, rc::getDeviceInfo);
        VirtualDisplayManager.stop();
    }
}

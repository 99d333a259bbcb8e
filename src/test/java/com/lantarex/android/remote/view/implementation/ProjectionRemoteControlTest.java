package com.lantarex.android.remote.view.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.RemoteControl;

import com.lantarex.android.remote.view.ViewRemoteControl;
import com.lantarex.license.ConstantCodes;
import com.lantarex.license.LicenseParser;
import com.lantarex.license.PkcsLicenseParserTest;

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
    final List<Integer> statuses = new ArrayList<Integer>();

    final RemoteControl.ICallbacks callbacks = new RemoteControl.ICallbacks() {
        public void connectionStatus(int status) { statuses.add(status); }
        public void deviceInfoChanged() {}
        public void authorizationChanged(boolean control, boolean rotation) {}
    };

    /** Answers the licence-texts request as VncServerImpl does, with the given texts. */
    static RemoteControl.ICustomCallbacks texts(String... texts) {
        return (request, data) -> data.putStringArrayList("texts", new ArrayList<String>(Arrays.asList(texts)));
    }

    static LicenseParser testParsed(int... provides) throws Exception {
        LicenseParser parser = new PkcsLicenseParserTest.TestKeyParser();
        parser.parse(new ByteArrayInputStream(
                PkcsLicenseParserTest.licence(1, 0, provides, 0, false).getBytes()));
        return parser;
    }

    @Test
    public void withoutValidLicenceCaptureReportsThreeAndAsksForNoProjection() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A licence providing the feature, but made with a key that is not the SDK's.
        String made = PkcsLicenseParserTest.licence(1, 0, new int[] {ConstantCodes.REMOTE_VIEW.getFeatureId()}, 0, false);
        for (RemoteControl.ICustomCallbacks custom : Arrays.asList(texts(), texts(made, "not a licence"))) {
            statuses.clear();
            RemoteControl rc = ViewRemoteControl.getRemoteControl(app, callbacks, custom);
            assertEquals(Collections.singletonList(3), statuses);
            assertNull(shadowOf(app).getNextStartedActivity());
            rc.release();
        }
    }

    @Test
    public void supportsFeatureAgreesWithProvides() throws Exception {
        ProjectionRemoteControl rc = new ProjectionRemoteControl(
                RuntimeEnvironment.getApplication(), callbacks, texts());
        int view = ConstantCodes.REMOTE_VIEW.getFeatureId();
        LicenseParser with = testParsed(ConstantCodes.CODE_3.getFeatureId(), view);
        LicenseParser without = testParsed(ConstantCodes.CODE_3.getFeatureId());
        assertTrue(rc.supportsFeature(Collections.singleton(with)));
        assertFalse(rc.supportsFeature(Collections.singleton(without)));
        assertFalse(rc.supportsFeature(Collections.<LicenseParser>emptySet()));
    }
}

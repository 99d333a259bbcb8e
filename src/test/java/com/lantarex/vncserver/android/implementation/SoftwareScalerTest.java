/*
 * Checks when SoftwareScaler declines to scale. setViewSize returns false, and the view width
 * stays at -1, when the requested view is not smaller than the 800x480 frame, when it has a zero
 * side, or when the pixel format is not 32-bit. With no view set, configure has nothing to set up
 * and returns true.
 */
package com.lantarex.vncserver.android.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;
import android.os.RemoteControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoftwareScalerTest {

    /**
     * Fixes the frame at 800x480, so each test varies only the pixel format and the requested view
     * size.
     */
    private static RemoteControl.DeviceInfo info(int format) {
        RemoteControl.DeviceInfo info = new RemoteControl.DeviceInfo();
        info.fbWidth = 800;
        info.fbHeight = 480;
        info.fbPixelFormat = format;
        return info;
    }

    @Test
    public void viewNotSmallerThanTheFrameDisablesScaling() {
        SoftwareScaler scaler = new SoftwareScaler(null);
        // A width equal to the frame's 800 is enough for a refusal, even though the height of 240
        // is half the frame's.
        assertFalse(scaler.setViewSize(info(PixelFormat.RGBA_8888), 800, 240));
        // Half the frame's width is refused here because the height is 0.
        assertFalse(scaler.setViewSize(info(PixelFormat.RGBA_8888), 400, 0));
        assertEquals(-1, scaler.getViewWidth());
        // With no view there is nothing to configure.
        assertTrue(scaler.configure(info(PixelFormat.RGBA_8888)));
    }

    @Test
    public void formatsOtherThan32BitAreRefused() {
        SoftwareScaler scaler = new SoftwareScaler(null);
        // RGB_888 is refused in the same way as RGB_565 below, so only 32-bit formats such as
        // RGBA_8888 are left.
        assertFalse(scaler.setViewSize(info(PixelFormat.RGB_888), 400, 240));
        // RGB 565 is logged as unsupported and must not go on to scale 2-byte pixels as 4-byte ones.
        assertFalse(scaler.setViewSize(info(PixelFormat.RGB_565), 400, 240));
    }
}

/*
 * Checks that DeviceEncoderParams replaces the caller's encoder settings for a device it
 * recognises by manufacturer and model, and that AspectRatio rounds heights down.
 */
package com.lantarex.h264sampleencoder;

import static org.junit.Assert.assertEquals;

import android.media.MediaCodecInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

// Its own sandbox, so the class reads the device set here when it loads.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lantarex.h264sampleencoder")
public class DeviceEncoderParamsTest {

    @Test
    public void samsungA235GetsItsBitrateAndProfile() {
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("sm-a235f/ds");
        // For this device a bitrate of 1000 becomes 30 * 1024 * 1024 and High profile becomes
        // Main, while the frame rate and the key frame interval pass through unchanged.
        assertEquals(30 * 1024 * 1024, DeviceEncoderParams.getDeviceBitrate(1000));
        assertEquals(MediaCodecInfo.CodecProfileLevel.AVCProfileMain,
                DeviceEncoderParams.getDeviceProfile(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh));
        assertEquals(30, DeviceEncoderParams.getDeviceFrameRate(30));
        assertEquals(2, DeviceEncoderParams.getDeviceKeyFrameInterval(2));
    }

    @Test
    public void aspectRatioTruncatesHeight() {
        // 100 * 9 / 16 is 56.25, truncated to 56, while 1920 gives exactly 1080.
        assertEquals(56, new AspectRatio(16, 9).calculateHeightFromWidth(100));
        assertEquals(1080, new AspectRatio(16, 9).calculateHeightFromWidth(1920));
    }
}

/*
 * Supplies H.264 encoder settings per device. Each getter looks up the running device's
 * upper-cased manufacturer|model key in a fixed map, returns the override or the caller's default
 * when there is no entry, and logs the value chosen. Only bitrate and profile have entries, both
 * for Samsung A235 variants. The frame-rate and keyframe-interval maps are empty, so those two
 * getters always return their defaults.
 */
package com.lantarex.h264sampleencoder;

import android.media.MediaCodecInfo;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Class responsible for holding parameters for the encoder
 * applied only for specific devices
 */
public class DeviceEncoderParams {
    private static final String TAG = "DeviceEncoderParams";

    private static final Map<String, Integer> BITRATE_BY_DEVICE;
    private static final Map<String, Integer> FRAME_RATE_BY_DEVICE = Collections.emptyMap();

    private static final Map<String, Integer> KEYFRAME_INTERVAL_BY_DEVICE = Collections.emptyMap();
    private static final Map<String, Integer> PROFILE_BY_DEVICE;

    static {
        // Keys are built with the same helper as DEVICE_KEY, so these mixed-case names match the
        // upper-cased build values, e.g. SAMSUNG|SM-A235F.
        List<String> samsungA235Models = Arrays.asList(
                getDeviceKey("Samsung", "SM-A235F"),
                getDeviceKey("Samsung", "SM-A235F/DS"),
                getDeviceKey("Samsung", "SM-A235F/DSN"),
                getDeviceKey("Samsung", "SM-A235M"),
                getDeviceKey("Samsung", "SM-A235M/DS"));

        Map<String, Integer> bitrates = new HashMap<>();
        Map<String, Integer> profiles = new HashMap<>();
        // Override the bitrate to 30Mbps and use the main profile on the Samsung A235.
        for (String model : samsungA235Models) {
            // 30 * 1024 * 1024 = 31,457,280 bits per second.
            bitrates.put(model, 30 * 1024 * 1024);
            profiles.put(model, MediaCodecInfo.CodecProfileLevel.AVCProfileMain);
        }
        // Wrapped read-only after filling, so the shared static tables cannot change after class
        // initialisation.
        BITRATE_BY_DEVICE = Collections.unmodifiableMap(bitrates);
        PROFILE_BY_DEVICE = Collections.unmodifiableMap(profiles);
    }

    public static int getDeviceBitrate(int defaultBitrate) {
        // containsKey is checked first because get returns a null Integer for unknown devices,
        // which would throw on unboxing to int.
        int bitrate = BITRATE_BY_DEVICE.containsKey(DEVICE_KEY) ? BITRATE_BY_DEVICE.get(DEVICE_KEY) : defaultBitrate;
        Log.i(TAG, "Using bitrate " + bitrate + " for " + Build.MODEL);
        return bitrate;
    }

    public static int getDeviceFrameRate(int defaultFrameRate) {
        int frameRate = FRAME_RATE_BY_DEVICE.containsKey(DEVICE_KEY) ? FRAME_RATE_BY_DEVICE.get(DEVICE_KEY) : defaultFrameRate;
        Log.i(TAG, "Using frame rate: " + frameRate + "fps for " + Build.MODEL);
        return frameRate;
    }

    public static int getDeviceKeyFrameInterval(int defaultKeyFrameInterval) {
        int keyframeInterval = KEYFRAME_INTERVAL_BY_DEVICE.containsKey(DEVICE_KEY) ? KEYFRAME_INTERVAL_BY_DEVICE.get(DEVICE_KEY) : defaultKeyFrameInterval;
        Log.i(TAG, "Using keyframe interval: " + keyframeInterval + " for " + Build.MODEL);
        return keyframeInterval;
    }

    public static int getDeviceProfile(int defaultProfile) {
        int profile = PROFILE_BY_DEVICE.containsKey(DEVICE_KEY) ? PROFILE_BY_DEVICE.get(DEVICE_KEY) : defaultProfile;
        Log.i(TAG, "Using profile: " + profile + " for " + Build.MODEL);
        return profile;
    }

    /**
     * Computed once, at class initialisation, from the build properties.
     */
    private static final String DEVICE_KEY = getDeviceKey(Build.MANUFACTURER, Build.MODEL);

    private static String getDeviceKey(String manufacturer, String model) {
        String combinedKey = manufacturer + "|" + model;
        // Locale.US keeps upper-casing independent of the device's default locale, which could
        // otherwise change some letters and break the match.
        return combinedKey.toUpperCase(Locale.US);
    }

}

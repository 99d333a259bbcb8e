/*
 * Drives MediaProjectionCapture under Robolectric from grant to memory file. VirtualDisplayManager
 * is started with a stub projection binder, and a capture is built over a shared lock and a size.
 * A MemoryFile sized by getFrameSize is then handed to it as the buffer. A frame is made by
 * posting a blank canvas on the session's surface, and PlaneShadow gives every image the same
 * patterned pixels with padded rows, so the file can be compared with those pixels unpadded. A
 * second test makes the platform return no virtual display and expects captureFrame to answer 4.
 */
package com.lantarex.android.remote.view.implementation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.MemoryFile;
import android.os.RemoteControl;
import android.view.Surface;

import com.lantarex.license.CaptureSession;
import com.lantarex.license.RemoteDisplay;
import com.lantarex.license.VirtualDisplayManager;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

/**
 * The capture chain below the projection: MediaProjectionCapture, RemoteDisplay and
 * NativeCaptureSession over a virtual display, fed a frame through the session's ImageReader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaProjectionCaptureTest.PlaneShadow.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY) // the ImageReader shadow this test feeds
public class MediaProjectionCaptureTest {
    /**
     * Each row holds W pixels of 4 bytes plus 16 bytes of padding, 40 * 4 + 16 = 176 bytes, so the
     * stride differs from the width and the unpadding is exercised.
     */
    static final int W = 40, H = 30, ROW = W * 4 + 16;

    /** Robolectric's images have no pixels: this gives them one RGBA plane, rows padded. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class PlaneShadow extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject Object image;

        @Implementation
        protected Object nativeCreatePlanes(int count, int format, long usage) throws Exception {
            Class<?> type = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Constructor<?> plane = type.getDeclaredConstructor(
                    image.getClass(), int.class, int.class, ByteBuffer.class);
            plane.setAccessible(true);
            Object planes = Array.newInstance(type, 1);
            Array.set(planes, 0, plane.newInstance(image, ROW, 4, ByteBuffer.wrap(pixels())));
            return planes;
        }
    }

    /**
     * Byte i is the low 8 bits of i * 7, so neighbouring bytes differ and a shifted copy would not
     * match; each call makes a new array, so no two images share one buffer.
     */
    static byte[] pixels() {
        byte[] pixels = new byte[ROW * H];
        for (int i = 0; i < pixels.length; i++) pixels[i] = (byte) (i * 7);
        return pixels;
    }

    /** The grant the user would give: a projection that accepts every call. */
    public static class TestProjection extends IMediaProjection.Stub {
        public void start(IMediaProjectionCallback callback) {}
        public void stop() {}
        public boolean canProjectAudio() { return false; }
        public boolean canProjectVideo() { return true; }
        public boolean canProjectSecureVideo() { return false; }
        public int applyVirtualDisplayFlags(int flags) { return flags; }
        public void registerCallback(IMediaProjectionCallback callback) {}
        public void unregisterCallback(IMediaProjectionCallback callback) {}
        public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        public int getTaskId() { return -1; }
        public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {}
        public void setTaskId(int taskId) {}
        public boolean isValid() { return true; }
        public void notifyVirtualDisplayCreated(int displayId) {}
    }

    /** The system refusing the virtual display: the platform call answers null. */
    @Implements(MediaProjection.class)
    public static class RefusingProjection {
        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi,
                int flags, Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            return null;
        }
    }

    /**
     * Puts a TestProjection binder under the extra from which the platform's projection manager
     * takes it, as the result of a granted request carries it; ProjectionRemoteControlTest uses it
     * too.
     */
    public static Intent grant() {
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new TestProjection());
        return new Intent().putExtras(extras);
    }

    @After
    public void stopProjection() {
        VirtualDisplayManager.stop();
    }

    @Test
    public void frameLandsInMemoryFileWithSizeStrideAndFormat() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VirtualDisplayManager.start(context, grant());
        Object lock = new Object();
        MediaProjectionCapture capture = new MediaProjectionCapture(context, lock, new Point(W, H));
        // The file is sized for one frame as the capture reports it for an empty DeviceInfo.
        MemoryFile file = new MemoryFile("fb", capture.getFrameSize(new RemoteControl.DeviceInfo()));
        capture.setBuffer(file, file.length());

        // No frame yet: the first capture waits for one, then keeps the file as it is.
        assertEquals(0, capture.captureFrame(0, 0));

        // The session sits in a private field of RemoteDisplay, so reflection reaches it to get
        // the surface that frames are drawn into.
        Field session = RemoteDisplay.class.getDeclaredField("capture");
        session.setAccessible(true);
        Surface surface = ((CaptureSession) session.get(capture.capturer)).acquireSurface();
        synchronized (lock) {
            // Locking and posting an empty canvas queues one image on the reader; wait then gives
            // up the lock until the capture side notifies or 5 seconds pass.
            surface.unlockCanvasAndPost(surface.lockCanvas(null));
            lock.wait(5000);
        }
        // Now a frame is there, 0 again means success, and the file must hold the frame.
        assertEquals(0, capture.captureFrame(0, 0));

        // The expected bytes are the pattern with the 16 padding bytes dropped from each row: row
        // y starts at y * 176 in the source and at y * 160 in the file.
        byte[] expected = new byte[W * 4 * H];
        for (int y = 0; y < H; y++) System.arraycopy(pixels(), y * ROW, expected, y * W * 4, W * 4);
        byte[] actual = new byte[expected.length];
        file.readBytes(actual, 0, 0, actual.length);
        assertArrayEquals(expected, actual);

        RemoteControl.DeviceInfo info = new RemoteControl.DeviceInfo();
        capture.fillDeviceInfo(info, 0, 0);
        // The stride is given in pixels and equals the width once the padding is gone; the size is
        // 40 * 30 * 4 = 4800 bytes.
        assertEquals(Arrays.asList(W, H, W, PixelFormat.RGBA_8888, W * H * 4, Surface.ROTATION_0),
                Arrays.asList(info.frameBufferWidth, info.frameBufferHeight, info.frameBufferStride,
                        info.frameBufferFormat, info.frameBufferSize, info.frameBufferRotation));

        // A turn of 180 degrees keeps the size, and the capturer turns with it.
        capture.setRotation(Surface.ROTATION_180);
        assertEquals(0, capture.captureFrame(0, 0));
        capture.fillDeviceInfo(info, 0, 0);
        assertEquals(Surface.ROTATION_180, info.frameBufferRotation);
    }

    @Test
    @Config(shadows = RefusingProjection.class)
    public void aRefusedVirtualDisplayFailsTheCapture() {
        Context context = RuntimeEnvironment.getApplication();
        VirtualDisplayManager.start(context, grant());
        MediaProjectionCapture capture = new MediaProjectionCapture(context, new Object(), new Point(W, H));
        // With no virtual display the capture cannot start, and it answers 4 instead of 0.
        assertEquals(4, capture.captureFrame(0, 0));
    }
}

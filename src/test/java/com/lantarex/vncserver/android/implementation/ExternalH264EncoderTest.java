/*
 * Tests ExternalH264Encoder, which passes frames from a VncH264Encoder to the server core as H.264
 * rectangles; a TestEncoder replays queued NAL byte sequences in their place. setH264Encoder is
 * checked against the GL ES version reported by the shadowed ActivityManager and against the
 * server state. rectangle reads each frame back through updateRegion and getFramebuffer and checks
 * the four header ints in front of the NAL data. The encoder starts on the first rectangle, any
 * frame that fails the NAL check becomes an empty rectangle, and the check is skipped when the
 * display is built with false.
 */
package com.lantarex.vncserver.android.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.lantarex.vncserver.android.VncH264Encoder;
import com.lantarex.vncserver.android.VncServer;
import com.lantarex.vncserver.android.VncSizeInt;
import com.lantarex.vncserver.core.VncException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

@RunWith(RobolectricTestRunner.class)
public class ExternalH264EncoderTest {
    /**
     * The encoding number passed to updateRegion and setOrientation for every H.264 rectangle.
     */
    private static final int H264 = 1211250228;

    /** Hands out the queued NAL sequences, one per encodeFrame, each after a 16-byte header. */
    static class TestEncoder extends VncH264Encoder {
        /**
         * Each entry is a frame type followed by its buffer; encodeFrame takes them in order and
         * throws if none is queued.
         */
        final ArrayDeque<Object[]> frames = new ArrayDeque<>();
        int starts;

        void queue(FrameType type, int... bytes) {
            ByteBuffer buffer = ByteBuffer.allocateDirect(16 + bytes.length);
            // The first 16 bytes are left as zeros for the rectangle header.
            buffer.position(16);
            for (int b : bytes) {
                buffer.put((byte) b);
            }
            // Sets position to 0 and limit to capacity, so the buffer spans both the header and
            // the NAL bytes.
            buffer.clear();
            frames.add(new Object[]{type, buffer});
        }

        @Override
        public FrameType encodeFrame(ScreenGrabHelper grabHelper, BufferOwner bufferOwner,
                int requestedFrameType) {
            Object[] frame = frames.remove();
            // Hands over the queued buffer itself, so the test can check that the rectangle
            // returns the same object.
            bufferOwner.giveBuffer((ByteBuffer) frame[1]);
            return (FrameType) frame[0];
        }

        @Override
        public Surface startEncoder(int width, int height, int profile, int level) {
            // Counted so the tests can show the encoder starts once, on the first rectangle, and
            // is not restarted after a refused frame.
            starts++;
            return new Surface(new SurfaceTexture(0));
        }

        @Override public int getCurrentPipelineLag() { return 0; }
        @Override public void stopEncoder() { }
        @Override public boolean onIFrameRequired() { return true; }
        @Override public boolean queryResolutionSupport(int w, int h, int sw, int sh) { return true; }
        @Override public VncSizeInt getNearestSupportedResolution(int w, int h, int mw, int mh) {
            return null;
        }
    }

    private Context context;
    private VncServerImpl server;
    private final TestEncoder encoder = new TestEncoder();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        RfbTestClient.addTouchscreen();
        // Callbacks and posted resets wait on the main looper, which the tests do not run.
        server = (VncServerImpl) VncServer.create(context, new RfbTestClient.Events());
    }

    @After
    public void tearDown() {
        server.reset();
        server.destroy();
    }

    private void setGlEsVersion(int version) {
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = version;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(info);
    }

    private static void expectError(int code, VncServer server, VncH264Encoder encoder) {
        assertEquals(code, assertThrows(VncException.class,
                () -> server.setH264Encoder(encoder, true)).errorCode);
    }

    @Test
    public void setH264EncoderChecksGlEsAndState() throws Exception {
        // ConfigurationInfo encodes the major version in the upper 16 bits, so 0x10001 is 1.1 and
        // 0x20000 is 2.0. Version 1.1 is refused with 131, and no encoder is set.
        setGlEsVersion(0x10001);
        expectError(131, server, encoder);
        assertNull(server.h264Encoder.get());

        setGlEsVersion(0x20000);
        server.setH264Encoder(encoder, true);
        assertNotNull(server.h264Encoder.get());
        // The encoder starts only on the first H.264 rectangle.
        assertFalse(server.isH264EncoderReady());

        // Listening registers the encoder with the core; settings then wait for state 0.
        server.listen(RfbTestClient.freePort());
        // After listen the state is 3, so a further setH264Encoder call is refused with 2.
        assertEquals(3, server.getState());
        expectError(2, server, encoder);
    }

    /** Reads one rectangle back the way the core does: updateRegion, then getFramebuffer. */
    private static ByteBuffer rectangle(ExternalH264Encoder display, int... header) {
        // Asks for a 64 by 48 region at 0,0; the returned size must equal the bytes left in the
        // frame buffer from its position.
        int size = display.updateRegion(64, 48, 0, 0, H264, 0);
        ByteBuffer out = display.getFramebuffer();
        assertEquals(size, out.remaining());
        for (int i = 0; i < header.length; i++) {
            // Header ints are read by absolute index, so the buffer's position stays where the
            // core would start reading.
            assertEquals(header[i], out.getInt(out.position() + 4 * i));
        }
        return out;
    }

    @Test
    public void encodedBuffersPassTheNaluCheck() throws Exception {
        setGlEsVersion(0x20000);
        server.setH264Encoder(encoder, true);
        ExternalH264Encoder display = server.h264Encoder.get();
        display.moveCursor(64, 48);
        display.setOrientation(H264);
        // Blanked frames are cleared, so no frame buffer is needed.
        display.setEnabled(true);

        // The first frame must be an I-frame: a P-frame gives an empty rectangle.
        encoder.queue(VncH264Encoder.FrameType.FRAME_TYPE_PFRAME, 0, 0, 1, 0x41, 0x9a);
        // An empty rectangle has 0 data bytes, 2 in its second int and a 0 by 0 size. The first
        // encodeFrame call starts the encoder.
        rectangle(display, 0, 2, 0, 0);
        assertEquals(1, encoder.starts);
        assertTrue(server.isH264EncoderReady());

        encoder.queue(VncH264Encoder.FrameType.FRAME_TYPE_IFRAME_AND_PS,
                0, 0, 0, 1, 0x67, 0x42, 0, 0, 1, 0x68, 0xce, 0, 0, 1, 0x65, 0x88);
        ByteBuffer iframe = (ByteBuffer) encoder.frames.peek()[1];
        // The rectangle is the encoder's own buffer, with 16 as the NAL byte count and a size of
        // 64 by 48.
        assertSame(iframe, rectangle(display, 16, 2, 64, 48));
        encoder.queue(VncH264Encoder.FrameType.FRAME_TYPE_PFRAME, 0, 0, 1, 0x41, 0x9a);
        // A single 0x41 slice of 5 bytes passes as a P-frame, with 0 in the second int where
        // I-frames had 2.
        rectangle(display, 5, 0, 64, 48);

        // A parameter set in a P-frame fails the check: the core gets an empty rectangle.
        encoder.queue(VncH264Encoder.FrameType.FRAME_TYPE_PFRAME,
                0, 0, 1, 0x67, 0x42, 0, 0, 1, 0x41, 0x9a);
        rectangle(display, 0, 2, 0, 0);
        // The refused frame does not restart the encoder.
        assertEquals(1, encoder.starts);

        // Without verification (useFbHeap false) the buffer goes through unchecked.
        ExternalH264Encoder unchecked = new ExternalH264Encoder(server, encoder, false);
        unchecked.moveCursor(64, 48);
        unchecked.setEnabled(true);
        encoder.queue(VncH264Encoder.FrameType.FRAME_TYPE_IFRAME_AND_PS, 0, 0, 1, 0x65, 0x88);
        // Five bytes holding only an IDR slice and no parameter sets still pass as an I-frame,
        // because nothing is checked.
        rectangle(unchecked, 5, 2, 64, 48);
    }
}

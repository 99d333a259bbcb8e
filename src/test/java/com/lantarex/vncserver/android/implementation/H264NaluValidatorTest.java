/*
 * Checks H264NaluValidator.validateNalus against hand-built Annex B byte streams. frame() writes
 * the given start-code-prefixed NALUs into a ByteBuffer, after 16 zero header bytes, and each test
 * pairs such a buffer with a frame type. An I-frame with parameter sets must be SPS, PPS, IDR in
 * that order, and a P-frame must be a single slice. Any other layout is rejected, and so is a
 * frame type that does not match the content.
 */
package com.lantarex.vncserver.android.implementation;

import static com.lantarex.vncserver.android.VncH264Encoder.FrameType.FRAME_TYPE_IFRAME_AND_PS;
import static com.lantarex.vncserver.android.VncH264Encoder.FrameType.FRAME_TYPE_PFRAME;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.ByteBuffer;

public class H264NaluValidatorTest {
    private static final int[] SPS = {0, 0, 0, 1, 0x67, 0x42, 0x80};
    private static final int[] PPS = {0, 0, 0, 1, 0x68, 0xce};
    /**
     * Only this NALU uses a three-byte start code, so a key frame built from SPS, PPS and IDR
     * mixes both prefix lengths.
     */
    private static final int[] IDR = {0, 0, 1, 0x65, 0x88, 0x84};
    private static final int[] SLICE = {0, 0, 0, 1, 0x41, 0x9a};

    /** A 16-byte header, then the given NALUs, starting at position 3 of the buffer. */
    private static ByteBuffer frame(int[]... nalus) {
        ByteBuffer b = ByteBuffer.allocate(256);
        // Bytes 0 to 2 stay unused and bytes 3 to 18 are zero header bytes, so the buffer handed
        // over starts at a non-zero position with the header before the first start code.
        b.position(3 + 16);
        for (int[] nalu : nalus) {
            for (int v : nalu) {
                b.put((byte) v);
            }
        }
        // The limit ends the buffer right after the last NALU byte, so the unused rest of the
        // 256-byte allocation is never part of the frame.
        b.limit(b.position());
        b.position(3);
        return b;
    }

    @Test
    public void acceptsKeyFrameWithParameterSetsAndPlainPFrame() {
        assertTrue(H264NaluValidator.validateNalus(frame(SPS, PPS, IDR), FRAME_TYPE_IFRAME_AND_PS));
        assertTrue(H264NaluValidator.validateNalus(frame(SLICE), FRAME_TYPE_PFRAME));
    }

    @Test
    public void rejectsBrokenSequences() {
        int[][][] bad = {
            {{0, 1, 0x41}},                 // one zero before the first 01
            {{0, 0, 2, 1, 0x41}},           // non-zero byte before the first 01
            {SPS, PPS, {0, 0, 1}},          // start code at the very end
            {{0, 0, 1, 0x66}},              // NALU type 6
            {SPS, IDR},                     // I-frame before the PPS
            {SLICE, SLICE},                 // two P-frames
            {SPS, PPS, IDR, SPS},           // SPS after slice data
            {SPS, PPS, PPS, IDR},           // two PPS
        };
        for (int[][] nalus : bad) {
            // Each broken sequence must fail under both frame types, so the rejection comes from
            // the byte layout and not from a mismatch with the type.
            assertFalse(H264NaluValidator.validateNalus(frame(nalus), FRAME_TYPE_PFRAME));
            assertFalse(H264NaluValidator.validateNalus(frame(nalus), FRAME_TYPE_IFRAME_AND_PS));
        }
    }

    @Test
    public void frameTypeMustMatchTheContent() {
        assertFalse(H264NaluValidator.validateNalus(frame(SLICE), FRAME_TYPE_IFRAME_AND_PS));
        assertFalse(H264NaluValidator.validateNalus(frame(SPS, PPS, IDR), FRAME_TYPE_PFRAME));
        // Parameter sets followed by a non-IDR slice match neither layout, so this fails as a
        // P-frame too.
        assertFalse(H264NaluValidator.validateNalus(frame(SPS, PPS, SLICE), FRAME_TYPE_PFRAME));
        assertFalse(H264NaluValidator.validateNalus(frame(SPS, PPS, IDR, SLICE), FRAME_TYPE_IFRAME_AND_PS));
    }
}

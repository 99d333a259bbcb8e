/*
 * Checks one encoded frame in a buffer whose NALU data begins 16 bytes after its position, reading
 * with absolute offsets so the position is left unchanged. The data must open with at least two
 * zero bytes and then a 1. Each later start code yields the NALU header, whose type must be 1, 5,
 * 7 or 8, each at most once, with parameter sets before any slice and both before an I-slice. The
 * collected types are then matched against the reported frame type. The first failed check is
 * logged and returns false.
 */
package com.lantarex.vncserver.android.implementation;

import com.lantarex.vncserver.android.VncH264Encoder;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.logging.Logger;

/// Run lightweight integrity checks on the NALUs received from the encoder.
public class H264NaluValidator {
    private static final Logger logger = Logger.getLogger("H264NALUScanner");

    /// Checks if correct NALUs have been received from the encoder.
    /// It verifies correctness and that all required NALUS are included.
    /// @param frameBuffer The buffer provided to the encoder.
    /// @param frameType the frame type reported by the encoder.
    /// @return true if all checks pass, otherwise false.
    public static boolean validateNalus(final ByteBuffer frameBuffer,
        final VncH264Encoder.FrameType frameType) {
        // Data starts after the 16-byte header.
        final int dataStart = frameBuffer.position() + 16;
        int afterPrefix = dataStart;
        int countZeros = 0;

        // For example, 00 00 00 01 stops at the 1 with three zeros. If the buffer holds only
        // zeros, the loop ends without a 1. That passes the next check, then finds no NALU and
        // fails both frame-type cross-checks.
        for (; afterPrefix < frameBuffer.limit();
            ++afterPrefix) {
            final byte currentByte = frameBuffer.get(afterPrefix);
            if (currentByte == 1) {
                break;
            } else if (currentByte != 0) {
                logger.severe(String.format(Locale.US,
                    "Unexpected byte 0x%02X at start of H.264 buffer",
                    currentByte));

                return false;
            }

            ++countZeros;
        }

        // A two-byte prefix such as 00 01 is rejected.
        if (countZeros < 2) {
            logger.severe("Not enough zeroes in first NALU start prefix");

            return false;
        }

        // Scans again from the data start and returns the index just after the first 1, which is
        // the first NALU header.
        int nextNaluStart = findStartCode(
            frameBuffer,
            dataStart);

        boolean buffersIframe = false;
        boolean buffersPframe = false;
        boolean buffersSps = false;
        boolean buffersPps = false;

        while (nextNaluStart != -1) {
            // The start code ended on the buffer's last byte.
            if (nextNaluStart >= frameBuffer.limit()) {
                logger.severe("Zero length NALU");

                return false;
            }

            // The NALU type is held in the low 5 bits of the NALU header.
            final int currentNaluType = frameBuffer.get(nextNaluStart) & 0x1F;

            switch (currentNaluType) {
                case 1:
                    // A second slice of either kind in one rectangle is rejected.
                    if (buffersPframe) {
                        logger.severe("Multiple P-frames in one rectangle");

                        return false;
                    }
                    buffersPframe = true;
                    break;
                case 5:
                    if (buffersIframe) {
                        logger.severe("Multiple I-frames in one rectangle");

                        return false;
                    }

                    // I-frames must be preceded by parameter sets.
                    if (!(buffersSps && buffersPps)) {
                        logger.severe("Got I-frame before parameter sets");

                        return false;
                    }

                    buffersIframe = true;
                    break;
                case 7:
                    if (buffersSps) {
                        logger.severe("Multiple SPS NALUs in one rectangle");

                        return false;
                    }

                    if (buffersIframe || buffersPframe) {
                        logger.severe("Got SPS after slice data");

                        return false;
                    }

                    buffersSps = true;
                    break;
                case 8:
                    if (buffersPps) {
                        logger.severe("Multiple PPS NALUs in one rectangle");

                        return false;
                    }

                    if (buffersIframe || buffersPframe) {
                        logger.severe("Got PPS after slice data");

                        return false;
                    }

                    buffersPps = true;
                    break;
                default:
                    logger.severe("Got unexpected NALU " + currentNaluType);

                    return false;
            }

            ++nextNaluStart;
            // Relies on H.264 emulation prevention, which keeps 00 00 01 out of NALU payloads, so
            // every match is a real boundary.
            nextNaluStart = findStartCode(
                frameBuffer,
                nextNaluStart);
        }

        // Frame types other than the two listed skip this cross-check.
        switch (frameType) {
            case FRAME_TYPE_IFRAME_AND_PS:
                if (!buffersIframe) {
                    logger.severe("Did not get required I-frame");

                    return false;
                }

                if (buffersPframe) {
                    logger.severe("Got unexpected P-frame");

                    return false;
                }

                break;

            case FRAME_TYPE_PFRAME:
                if (!buffersPframe) {
                    logger.severe("Did not get required P-frame");

                    return false;
                }

                if (buffersIframe) {
                    logger.severe("Got unexpected I-frame");

                    return false;
                }

                // A P-frame rectangle must carry its slice alone.
                if (buffersPps || buffersSps) {
                    logger.severe("Got unexpected parameter sets");

                    return false;
                }

                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Returns the index just after a 1 that follows at least two zeros found at or after
     * searchStart, or -1 if none. For example, 00 00 00 01 at offsets 20 to 23 gives 24.
     */
    private static int findStartCode(
        final ByteBuffer buffer, final int searchStart) {
        if (searchStart < buffer.position()) {
            // Sanity check against this method having altered the position
            // rather than using absolute offsets.
            throw new RuntimeException("Start position less than buffer position");
        }

        int zeroCount = 0;

        for (int i = searchStart; i < buffer.limit(); ++i) {
            final byte currentByte = buffer.get(i);

            // Checked before counting, so the 1 itself ends the start code.
            if (zeroCount >= 2 && currentByte == 1) {
                return i + 1;
            }

            if (currentByte == 0) {
                ++zeroCount;
            } else {
                zeroCount = 0;
            }
        }

        return -1;
    }

}

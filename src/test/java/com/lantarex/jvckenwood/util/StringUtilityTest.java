/*
 * Checks that StringUtility.ByteToHexString writes each byte as two upper-case hex digits joined
 * by commas, and gives an empty string for no bytes.
 */
package com.lantarex.jvckenwood.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilityTest {

    @Test
    public void byteToHexStringSeparatesBytesWithCommas() {
        assertEquals("", StringUtility.ByteToHexString(new byte[0]));
        assertEquals("0A", StringUtility.ByteToHexString(new byte[] {0x0a}));
        // 0xFF is written as FF, not as the sign-extended value of the negative byte.
        assertEquals("01,FF,10", StringUtility.ByteToHexString(new byte[] {1, (byte) 0xff, 0x10}));
    }
}

/*
 * Checks that two colour-mapped formats that differ only in fields ignored by comparison are equal
 * and also hash alike, since equals and hashCode must agree.
 */
package com.lantarex.vncserver.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VncPixelFormatTest {

    @Test
    public void equalColourMappedFormatsHashAlike() {
        // Colour-mapped formats ignore endianness, shifts and maxima when compared.
        VncPixelFormat other = new VncPixelFormat(VncPixelFormat.PAL_8).setBigEndianFlag(true).setRedMax(7);
        assertEquals(VncPixelFormat.PAL_8, other);
        assertEquals(VncPixelFormat.PAL_8.hashCode(), other.hashCode());
    }
}

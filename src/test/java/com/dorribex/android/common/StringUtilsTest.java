/*
 * Checks StringUtils edge cases: null handling in join, hex parsing that tolerates separators, and
 * decimal-digit detection.
 */
package com.dorribex.android.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void join() {
        // Null elements are printed as "null".
        assertEquals("a,b,null", StringUtils.join(Arrays.asList("a", "b", null), ","));
        // A null separator joins the elements with nothing between them.
        assertEquals("ab", StringUtils.join(Arrays.asList("a", "b"), null));
        // A null collection gives an empty string.
        assertEquals("", StringUtils.join(null, ","));
    }

    @Test
    public void hexToBinAndBack() {
        // Colons and spaces between byte pairs are skipped, and both upper and lower case hex
        // digits parse.
        byte[] bytes = StringUtils.hexToBin("0a:FF 10");
        assertArrayEquals(new byte[] {0x0a, (byte) 0xff, 0x10}, bytes);
        // Output is lower case with no separators.
        assertEquals("0aff10", StringUtils.binToHex(bytes));
        // An odd number of hex digits is rejected.
        assertThrows(IllegalArgumentException.class, () -> StringUtils.hexToBin("abc"));
    }

    @Test
    public void isNumericDecimalInteger() {
        assertTrue(StringUtils.isNumericDecimalInteger("0123456789"));
        // A sign is not accepted; only the digits 0 to 9 count.
        assertFalse(StringUtils.isNumericDecimalInteger("-1"));
        assertFalse(StringUtils.isNumericDecimalInteger("1a"));
    }
}

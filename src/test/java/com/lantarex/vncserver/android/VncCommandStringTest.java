/*
 * Tests VncCommandString.fromString and its typed accessors on valid and invalid command strings.
 * The rules covered are the vnccmd: prefix, a leading v=1, a single upper-case type, unique names
 * and a limited character set. Parsing failures throw VncException with errorCode 44. Accessor
 * failures give 44 for a missing name and 60 for a value that can't be converted.
 */
package com.lantarex.vncserver.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lantarex.vncserver.core.VncException;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class VncCommandStringTest {

    @Test
    public void parsesListenAndConnectStrings() throws VncException {
        // Spaces around the whole string are trimmed, and x=a=b splits at the first '=' only.
        VncCommandString listen = VncCommandString.fromString("  vnccmd:v=1;t=L;p=5900;x=a=b  ");
        assertEquals("L", listen.getType());
        assertEquals(5900, listen.getInt("p"));
        assertEquals("a=b", listen.getString("x"));
        // parameterPresent reports an absent name with false, where getString throws 44.
        assertFalse(listen.parameterPresent("a"));

        VncCommandString connect = VncCommandString.fromString("vnccmd:v=1;t=C;a=127.0.0.1;p=5500;b=1");
        assertEquals("127.0.0.1", connect.getString("a"));
        // The value 1 reads as true.
        assertTrue(connect.getBoolean("b"));
    }

    @Test
    public void decodesBase64ValuesWithOrWithoutPadding() throws VncException {
        // "hello" is aGVsbG8= in base 64; the trailing '=' may be left off.
        byte[] hello = "hello".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(hello, VncCommandString.fromString("vnccmd:v=1;t=X;k=aGVsbG8=").getBase64Value("k"));
        assertArrayEquals(hello, VncCommandString.fromString("vnccmd:v=1;t=X;k=aGVsbG8").getBase64Value("k"));
        // A missing value is 44, a value that can't be read is 60.
        VncCommandString cmd = VncCommandString.fromString("vnccmd:v=1;t=X;n=abc;k=a");
        assertCode(44, () -> cmd.getString("missing"));
        assertCode(60, () -> cmd.getInt("n"));
        // One base 64 character carries only six bits, less than a whole byte, so "a" can't be
        // decoded.
        assertCode(60, () -> cmd.getBase64Value("k"));
    }

    @Test
    public void rejectsEachRuleWith44() {
        // The null entry shows that a null string is refused with 44, not with a
        // NullPointerException.
        String[] bad = {
            null,
            "v=1;t=L",                          // no vnccmd: prefix
            "vnccmd:",                          // empty parameter
            "vnccmd:v=1;t=L;",                  // trailing ';'
            "vnccmd:v=1;t=L;p",                 // parameter without '='
            "vnccmd:t=L;v=1",                   // v not first
            "vnccmd:v=2;t=L",                   // version other than 1
            "vnccmd:v=one;t=L",                 // version not a number
            "vnccmd:v=1;p=5900",                // no type
            "vnccmd:v=1;t=L;t=C",               // second type
            "vnccmd:v=1;t=l",                   // type not upper case
            "vnccmd:v=1;t=",                    // empty type
            "vnccmd:v=1;t=ABCDEFGHIJKLMNOPQ",   // type over 16 characters
            "vnccmd:v=1;t=L;p=1;p=2",           // repeated name
            "vnccmd:v=1;t=L;a=1 2",             // character outside the allowed set
            "vnccmd:v=1;t=L;a b=1",             // same in a name
        };
        for (String s : bad) {
            assertCode(44, () -> VncCommandString.fromString(s));
        }
    }

    private static void assertCode(int code, ThrowingRunnable call) {
        // Reads the public errorCode field of the thrown VncException.
        assertEquals(code, assertThrows(VncException.class, call).errorCode);
    }
}

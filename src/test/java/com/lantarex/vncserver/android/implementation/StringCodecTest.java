/*
 * Checks both StringCodec implementations. Latin1Converter maps bytes and chars one to one and
 * writes '?' for any char above 0xFF. Utf8Converter round-trips and returns null on malformed
 * bytes. Both pass null through as null, and both cap text at 16384 characters in either
 * direction.
 */
package com.lantarex.vncserver.android.implementation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class StringCodecTest {

    @Test
    public void latin1MapsOneByteToOneCharAndReplacesTheRest() {
        StringCodec codec = new Latin1Converter();
        assertEquals("caf\u00e9", codec.decode(new byte[] {'c', 'a', 'f', (byte) 0xe9}));
        assertArrayEquals(new byte[] {'c', 'a', 'f', (byte) 0xe9}, codec.encode("caf\u00e9"));
        // The euro sign has no Latin-1 byte, so it becomes one '?' and the output still has one
        // byte per input char: 3 chars give 3 bytes.
        assertArrayEquals(new byte[] {'a', '?', 'b'}, codec.encode("a\u20acb"));
        assertNull(codec.decode(null));
        assertNull(codec.encode(null));
    }

    @Test
    public void utf8RoundTripsAndRefusesMalformedInput() {
        StringCodec codec = new Utf8Converter();
        byte[] euro = "a\u20acb".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(euro, codec.encode("a\u20acb"));
        assertEquals("a\u20acb", codec.decode(euro));
        // 0xc3 opens a two-byte sequence that never gets its continuation byte, so decoding yields
        // null rather than a replacement character.
        assertNull(codec.decode(new byte[] {'a', (byte) 0xc3}));
    }

    @Test
    public void textIsCappedAt16384Characters() {
        char[] chars = new char[20000];
        Arrays.fill(chars, '\u00e9');
        String text = new String(chars);
        // The 20000 chars are cut to 16384, and each becomes one Latin-1 byte.
        assertEquals(16384, new Latin1Converter().encode(text).length);
        // The UTF-8 cap counts characters, so two-byte characters give twice the bytes.
        assertEquals(32768, new Utf8Converter().encode(text).length);
        byte[] bytes = new byte[20000];
        Arrays.fill(bytes, (byte) 'x');
        // The cap also applies to decoding: 20000 ASCII bytes give a string of 16384 chars in both
        // codecs.
        assertEquals(16384, new Latin1Converter().decode(bytes).length());
        assertEquals(16384, new Utf8Converter().decode(bytes).length());
    }
}

/*
 * Round-trips an extension message: a small subclass reaches the builder's toBytes, the bytes go
 * through ExtensionMessageReader, and each value is read back in the order it was written. A
 * second test checks the length limits on both the writing and the reading side.
 */
package com.dorribex.android.common.rfb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.Test;

public class ExtensionMessageTest {

    /**
     * The no-argument constructor builds a message with no type header, as the 4096-byte case
     * below shows.
     */
    private static class Message extends ExtensionMessageBuilder<Message> {
        Message(short type) {
            super(type);
        }

        Message() {
        }

        byte[] bytes() throws MessageTooLongException {
            return toBytes();
        }
    }

    @Test
    public void readerReadsWhatBuilderWrote() throws Exception {
        byte[] bytes = new Message((short) 0x8001)
                .writeInt8((byte) -1)
                .writeInt32(-2)
                .writeInt64(7L)
                .writeShortString("\u00e9t\u00e9")
                .writeLongString("long")
                .writeShortStringUTF8Bytes(new byte[] {'o', 'k'})
                .writeRawBytes(new byte[] {9, 8, 7}, 1, 2)
                .bytes();
        ExtensionMessageReader reader = new ExtensionMessageReader(new ByteArrayInputStream(bytes));
        assertEquals(0x8001, reader.readU16());
        assertEquals(255, reader.readU8());
        // writeInt32(-2) reads back unsigned as 0xFFFFFFFE, and the int64 7 then reads as two u32
        // values, the high word 0 first and then 7.
        assertArrayEquals(new long[] {0xFFFFFFFEL}, reader.readU32Values(1));
        assertEquals(0, reader.readU32());
        assertEquals(7, reader.readU32());
        // A string with non-ASCII characters survives the short-string encoding, and bytes written
        // as raw UTF-8 read back as the same kind of string.
        assertEquals("\u00e9t\u00e9", reader.readShortString());
        assertEquals("long", reader.readLongString());
        assertEquals("ok", reader.readShortString());
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        reader.consumeAllRemainingBytesInto(rest);
        // writeRawBytes with offset 1 and length 2 wrote only 8 and 7, which are all that is left
        // of the stream.
        assertArrayEquals(new byte[] {8, 7}, rest.toByteArray());
        assertThrows(EOFException.class, reader::readU8);
    }

    @Test
    public void limitsLengths() throws Exception {
        // 4096 bytes is the most a message holds: the 2-byte type plus 4095 raw bytes makes 4097,
        // which fails when toBytes runs.
        assertEquals(4096, new Message().writeRawBytes(new byte[4096]).bytes().length);
        assertThrows(MessageTooLongException.class,
                () -> new Message((short) 1).writeRawBytes(new byte[4095]).bytes());
        // The writers refuse at once a short string of 256 characters and a long string of 4096.
        assertThrows(RuntimeException.class, () -> new Message().writeShortString("x".repeat(256)));
        assertThrows(RuntimeException.class, () -> new Message().writeLongString("x".repeat(4096)));

        // A 4-byte length prefix of 4097 with no text behind it must fail with an IOException.
        byte[] tooLong = ByteBuffer.allocate(4).putInt(4097).array();
        assertThrows(IOException.class,
                () -> new ExtensionMessageReader(new ByteArrayInputStream(tooLong)).readLongString());
        // A short string whose one-byte length of 5 has only one byte of text behind it runs out
        // of data.
        byte[] shortData = {5, 'a'};
        assertThrows(EOFException.class,
                () -> new ExtensionMessageReader(new ByteArrayInputStream(shortData)).readShortString());
    }
}

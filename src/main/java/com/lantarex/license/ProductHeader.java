/*
 * Holds the 16-byte serial read from a licence frame, compares by those bytes and prints them as
 * 32 lowercase hex digits.
 */
package com.lantarex.license;

import java.io.DataInput;
import java.io.IOException;
import java.util.Arrays;

/**
 * The 16-byte product header (serial number) carried by every licence frame.
 */

public class ProductHeader {
    /**
     * Lowercase digits indexed by nibble value 0 to 15.
     */
    static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private final byte[] serial = new byte[16];

    /**
     * Reads the 16 header bytes from the given input.
     */
    public ProductHeader(DataInput in)
            throws IOException {
        // readFully blocks until all 16 bytes are read and throws EOFException when fewer remain.
        in.readFully(serial);
    }

    @Override
    public boolean equals(Object o) {
        // Compares content rather than identity, so two headers read from the same bytes are
        // equal; hashCode hashes the same array to stay consistent with this.
        return o instanceof ProductHeader && Arrays.equals(serial, ((ProductHeader) o).serial);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(serial);
    }

    @Override
    public String toString() {
        StringBuilder rep = new StringBuilder();
        for (byte b : serial) {
            // The mask after the shift drops sign extension: the byte 0xA5 (-91) shifted right by
            // 4 is -6, masked it is 10, so it prints "a5".
            rep.append(HEX_DIGITS[(b >> 4) & 0xf]).append(HEX_DIGITS[b & 0xf]);
        }
        return rep.toString();
    }
}

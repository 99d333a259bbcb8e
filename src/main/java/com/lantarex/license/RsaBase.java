package com.lantarex.license;

import java.math.BigInteger;

/**
 * A basic RSA key implementation.
 */

public abstract class RsaBase {
    protected BigInteger modulus = null;

    protected BigInteger exponent = null;

    /**
     * Performs an <i>m^e mod n</i> operation.
     *
     * @param e    <i>e</i> in the operation.
     * @param data The data to encrypt or decrypt, padded to modulus's size
     *             in bytes.
     * @return The result, padded to the length of <code>data</code>.
     */

    protected byte[] modPowPadded(BigInteger e, byte[] data) {
        // Sign 1 reads data as unsigned. toByteArray may add a leading 0 sign byte or drop leading
        // zero bytes, so the result is left-padded with zeros; 0x0102 for 4 bytes gives 00 00 01
        // 02.
        BigInteger im = new BigInteger(1, data);
        im = im.modPow(e, modulus);
        byte[] it = im.toByteArray();

        if (it.length != data.length) {
            byte[] tmp = new byte[data.length];
            int off = 0;

            if (0 == it[0]) {
                off = 1;
            }

            System.arraycopy(it, off, tmp, tmp.length - (it.length - off), it.length - off);
            it = tmp;
        }

        return it;
    }
}

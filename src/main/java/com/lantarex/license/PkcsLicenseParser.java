package com.lantarex.license;

import java.io.IOException;
import java.math.BigInteger;

/**
 * License parser for PKCS based encrypted keys.
 */

public class PkcsLicenseParser extends LicenseParser {
    private RsaPublicKey publicKey;

    public PkcsLicenseParser() {
        super();
    }

    /**
     * Decrypt a single chunk of license-key data and strip its
     * PKCS#1 padding.
     *
     * @param input   The buffer containing the encrypted data.
     * @param output  The buffer into which decrypted data will be
     *                written.
     * @return The offset in <code>output</code> of the first data byte.
     */

    @Override
    protected int decryptBlock(byte[] input, byte[] output)
            throws IOException {
        int padding = -1;

        // The key is built lazily on the first block, once version is known. A LicenseException is
        // rethrown as IOException to suit the stream.
        if (null == publicKey) {
            KeyInfo kinfo = null;

            try {
                kinfo = getKeyInfo();
            } catch (LicenseException e) {
                throw new IOException("Invalid license key: " + e);
            }

            BigInteger modulus = new BigInteger(1, kinfo.getModulus());
            BigInteger exponent = new BigInteger(1, kinfo.getExponent());

            publicKey = new RsaPublicKey(modulus, exponent);
        }

        byte[] data = publicKey.encrypt(input);
        // data has the same length as input, one block, and must fit in output.
        System.arraycopy(data, 0, output, 0, data.length);

        int n;

        /*
         * Now strip off any padding of the result.
         */

        if (0 != output[0]) {
            throw new IOException();
        }

        // With block type 1, the padding bytes must be 0xFF and end with a 0x00. Any other byte
        // before the zero is rejected.
        switch (output[1]) {
            case 0:
                padding = 0;
                break;
            case 1:
                padding = -1;
                break;
            default:
                throw new IOException();
        }

        n = 2;
        while (n < output.length) {
            byte b = output[n++];
            if (0 == b) {
                break;
            } else if (padding != (int) b) {
                throw new IOException();
            }
        }

        // Reached when no zero separator was found or when it was the last byte.
        if (n == output.length) {
            /*
             * PKCS#1 padding: no data after the padding.
             */
            throw new IOException();
        }

        // Requires at least 8 padding bytes: 2 header bytes, 8 padding bytes and 1 zero give n =
        // 11, leaving 117 data bytes in a 128-byte block.
        if (n < 11) {
            /*
             * PKCS#1 padding: padding too short.
             */
            throw new IOException();
        }

        return n;
    }
}

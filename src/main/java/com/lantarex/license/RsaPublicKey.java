package com.lantarex.license;

import java.math.BigInteger;

/**
 * An RSA public key implementation.
 */

public final class RsaPublicKey extends RsaBase {
    /**
     * Initialise a new RSA public key with provided parameters.
     * This class assumes that all encoded data fits into the
     * positive part of the modulus/exponent's range.
     */

    public RsaPublicKey(BigInteger n, BigInteger e) {
        super();
        modulus = n;
        exponent = e;
    }

    /**
     * Encrypt the given data using the public key.
     *
     * @param message The message to be encoded by the key.
     * @return The encrypted message.
     */

    public byte[] encrypt(byte[] message) {
        // Applies the public exponent. PkcsLicenseParser runs this on each cipher block to recover
        // its padded plaintext.
        return modPowPadded(exponent, message);
    }
}

package com.lantarex.license;

/**
 * Interface which describes the properties and parameters of the
 * encryption/decryption key used to encrypt the license data.
 */

public interface KeyInfo {
    /**
     * Get the size of the key.
     *
     * @return The size in bits of the encryption key used to encrypt
     * the data as part of the license file.
     */

    int getKeyBits();

    /**
     * Get the modulus of the encryption key used to generate a
     * signature and/or encrypt the data contained in the license file.
     *
     * @return The common modulus to be used in the RSA crypto functions.
     */

    byte[] getModulus();

    /**
     * Get the encryption exponent for the key used to encrypt the
     * data contained in the license file.
     *
     * @return The public exponent for the RSA crypto functions.
     */

    byte[] getExponent();
}

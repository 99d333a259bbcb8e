/*
 * Supplies the RSA public key for licence format version 1 through KeyInfo: a fixed modulus given
 * in hex and the exponent 65537, each handed out as big-endian bytes.
 */
package com.lantarex.license;

import java.math.BigInteger;

/**
 * Key of licence format version 1: the public half of a 1024-bit RSA pair made once for this
 * build, whose private half was discarded, so no licence text verifies against it.
 */

class DefaultKeyInfo implements KeyInfo {
    /**
     * 256 hex digits, which is 1024 bits, matching getKeyBits.
     */
    private static final String MODULUS =
            "f2658e0e8815d7a32d5722930d0c776845e48abe5538af93bc92cc06bd9be7a3"
            + "799c898069d094ad4bc72472ad50473d55ca63f536b7be335c60ae4125815f9d"
            + "6e6b0d4f7af1dd4a9f8b565c2f281965bca0dcd1cc25f2521108afe600c2bd17"
            + "ccb715a8e38dd99abf8f828defa16dd2faff53153572a6aaa43b633c55c047df";

    @Override
    public int getKeyBits() {
        return 1024;
    }

    @Override
    public byte[] getModulus() {
        // A fresh array on each call, so callers cannot change a shared value. toByteArray is
        // two's complement, so when the top bit is set a zero byte is added in front, making 129
        // bytes.
        return new BigInteger(MODULUS, 16).toByteArray();
    }

    @Override
    public byte[] getExponent() {
        // 65537 is 0x010001, so this returns the three bytes 01 00 01.
        return BigInteger.valueOf(65537).toByteArray();
    }
}

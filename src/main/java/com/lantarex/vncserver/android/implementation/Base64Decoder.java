/*
 * Static pass-through to android.util.Base64.decode over a slice of the input array, with the same
 * flags.
 */
package com.lantarex.vncserver.android.implementation;

import android.util.Base64;

/**
 * Base-64 decoding for VncCommandString; hands on to android.util.Base64, which has this shape.
 */
public class Base64Decoder
{
    public static byte[] decode(byte[] input, int offset, int len, int flags)
    {
        return Base64.decode(input, offset, len, flags);
    }
}

/*
 * Implementations fix the byte format; this interface specifies no charset.
 */
package com.lantarex.vncserver.android.implementation;

/**
 * Converts clipboard text to and from the bytes the viewer exchanges.
 */
interface StringCodec
{
    byte[] encode(String input);

    String decode(byte input[]);
}

/*
 * Converts between UTF-8 bytes and Java strings, limiting both directions to 16384 characters.
 */
package com.lantarex.vncserver.android.implementation;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.MalformedInputException;
import java.nio.charset.UnmappableCharacterException;
import java.util.logging.Logger;

/**
 *  Wrapper class holding the utf8 string conversion methods.
 *
 */
class Utf8Converter
    implements StringCodec
{
    private static final Logger LOGGER = Logger.getLogger("com.lantarex.serversdk");

    Utf8Converter()
    {
    }

    /**
     * The decoder keeps its default REPORT action, so any invalid byte sequence throws
     * MalformedInputException, which is logged, and null is returned. The cut is applied after the
     * whole input is decoded. Null input returns null through the caught NullPointerException.
     */
    public String decode(byte input[])
    {
        try
        {
            CharBuffer chars = null;
            ByteBuffer bytes = ByteBuffer.wrap(input);
            CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
            chars = decoder.decode(bytes);
            String result = chars.toString();
            if(result.length() > 16384)
                return result.substring(0, 16384);
            else
                return result;
        }
        catch (IllegalStateException	   			ex) {}
        catch (MalformedInputException 				ex) { LOGGER.severe("Malformed input in convert(), ignoring"); }
        catch (UnmappableCharacterException 		ex) { LOGGER.severe("Unmappable character in covert(), ignoring"); }
        catch (CharacterCodingException 			ex) { LOGGER.severe("convert(): decoding failed, ignoring"); }
        catch (NullPointerException 				ex) {}
        return null;
    }

    /**
     * The limit counts characters, not bytes, so a cut string can still encode to up to three
     * bytes per character. A surrogate left alone by the cut becomes '?', as getBytes replaces
     * malformed input. Null input throws NullPointerException here, because the length check is
     * outside the try.
     */
    public byte[] encode(String input)
    {
        if (input.length() > 16384)
        {
            input = input.substring(0, 16384);
        }
        try
        {
            return input.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException ex) {}
        return null;
    }


}

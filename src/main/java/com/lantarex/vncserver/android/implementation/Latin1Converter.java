/*
 * Converts between ISO-8859-1 bytes and Java strings, limiting both directions to 16384
 * characters. Failures, including null input, become a null return instead of an exception.
 */
package com.lantarex.vncserver.android.implementation;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.MalformedInputException;
import java.nio.charset.UnmappableCharacterException;
import java.util.logging.Logger;

class Latin1Converter
    implements StringCodec
{
    private static final Logger LOGGER = Logger.getLogger("com.lantarex.serversdk");

    Latin1Converter()
    {
    }

    /**
     * ISO-8859-1 maps each of the 256 byte values to exactly one character, so decoding keeps the
     * length: 20000 bytes give 20000 characters, which are cut to the first 16384.
     */
    public String decode(byte input[])
    {
        try
        {
            CharBuffer chars = null;
            ByteBuffer bytes = ByteBuffer.wrap(input);
            CharsetDecoder decoder = Charset.forName("ISO-8859-1").newDecoder();
            decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
            decoder.replaceWith("?");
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
     * The cut is applied to characters before encoding, and each character encodes to one byte, so
     * the result never exceeds 16384 bytes. Characters above U+00FF become '?': "é€" encodes to
     * 0xE9 followed by '?'.
     */
    public byte[] encode(String input)
    {
        try
        {
            if (input.length() > 16384)
            {
                input = input.substring(0, 16384);
            }
            CharBuffer chars = CharBuffer.wrap(input);
            CharsetEncoder encoder = Charset.forName("ISO-8859-1").newEncoder();
            encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
            // A lone surrogate, as the cut can leave of a pair, becomes '?' too.
            encoder.onMalformedInput(CodingErrorAction.REPLACE);
            // '?' is a single byte that is legal in ISO-8859-1, which the encoder requires of a
            // replacement.
            encoder.replaceWith(new byte[] { '?' });
            ByteBuffer bytes = encoder.encode(chars);
            // encode returns a flipped buffer whose limit is the encoded length, so copying up to
            // the limit yields exactly the encoded bytes and no spare capacity.
            byte[] array = new byte[bytes.limit()];
            bytes.get(array);
            return array;
        }
        catch (IllegalStateException	   			ex) {}
        catch (MalformedInputException 				ex) { LOGGER.severe("Malformed input in convert() encoding, ignoring"); }
        catch (UnmappableCharacterException 		ex) { LOGGER.severe("Unmappable character in covert() encoding, ignoring"); }
        catch (CharacterCodingException 			ex) { LOGGER.severe("convert(): encoding failed, ignoring"); }
        catch (NullPointerException 				ex) {}
        return null;
    }
}
